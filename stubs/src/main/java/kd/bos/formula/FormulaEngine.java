// Stand-in for the host platform's class FormulaEngine, used to run the plug-ins here.
package kd.bos.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.entity.filter.FilterRowMatcher;

/**
 * Formulas are commons-jexl3 scripts. Variables are field paths such as org.number; they are turned
 * into JEXL names by replacing '.' with '_', in the script and in the context alike. Values are read
 * as a condition sees them: base data as its pk, multi-language text as its text.
 * The namespace "flt" offers FilterRowMatcher's test(value, compareType, target).
 */
public class FormulaEngine {

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "or", "and", "eq", "ne", "lt", "gt", "le", "ge", "div", "mod", "not", "null", "true", "false",
            "new", "var", "do", "while", "for", "if", "else", "break", "continue", "function", "return",
            "empty", "size", "NaN", "let", "const", "this"));

    private static final JexlEngine ENGINE;
    private static final Map<String, JexlScript> SCRIPTS = new ConcurrentHashMap<>();

    static {
        Map<String, Object> ns = new HashMap<>();
        ns.put("flt", FilterRowMatcher.class);
        ENGINE = new JexlBuilder()
                .namespaces(ns)
                .permissions(JexlPermissions.RESTRICTED.compose("kd.bos.entity.filter.*"))
                .strict(false).silent(false).safe(true)
                .create();
    }

    public static Object execExcelFormula(String expression, Map<String, Object> params) {
        MapContext context = new MapContext();
        for (Map.Entry<String, Object> p : params.entrySet()) {
            context.set(toJexlName(p.getKey()), FilterRowMatcher.normalizeValue(p.getValue()));
        }
        try {
            return SCRIPTS.computeIfAbsent(expression, e -> ENGINE.createScript(rewrite(e, null))).execute(context);
        } catch (JexlException ex) {
            throw new IllegalArgumentException("formula failed: " + expression + " (" + ex.getMessage() + ")", ex);
        }
    }

    /** The field paths the expression reads, in order of appearance, each once. */
    public static String[] extractVariables(String expression) {
        Set<String> vars = new LinkedHashSet<>();
        rewrite(expression, vars);
        return vars.toArray(new String[0]);
    }

    // the JEXL name of a field path
    private static String toJexlName(String path) {
        return path.replace('.', '_');
    }

    // Walks the expression: string literals and numbers are copied, identifier paths that are
    // variables are collected (when vars is given) and renamed to their JEXL names.
    private static String rewrite(String expr, Set<String> vars) {
        StringBuilder out = new StringBuilder(expr.length());
        int n = expr.length();
        int i = 0;
        while (i < n) {
            char c = expr.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                int j = i + 1;
                while (j < n && expr.charAt(j) != c) {
                    if (expr.charAt(j) == '\\') {
                        j++;
                    }
                    j++;
                }
                j = Math.min(j + 1, n);
                out.append(expr, i, j);
                i = j;
            } else if (Character.isDigit(c)) {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '.')) {
                    j++;
                }
                out.append(expr, i, j);
                i = j;
            } else if (Character.isJavaIdentifierStart(c)) {
                List<String> segs = new ArrayList<>();
                int j = i;
                while (true) {
                    int k = j;
                    while (k < n && Character.isJavaIdentifierPart(expr.charAt(k))) {
                        k++;
                    }
                    segs.add(expr.substring(j, k));
                    j = k;
                    if (j + 1 < n && expr.charAt(j) == '.' && Character.isJavaIdentifierStart(expr.charAt(j + 1))) {
                        j++;
                    } else {
                        break;
                    }
                }
                int after = j;
                while (after < n && Character.isWhitespace(expr.charAt(after))) {
                    after++;
                }
                boolean call = after < n && expr.charAt(after) == '(';
                boolean namespace = j < n && expr.charAt(j) == ':' && j + 1 < n
                        && Character.isJavaIdentifierStart(expr.charAt(j + 1)) && segs.size() == 1;
                boolean member = i > 0 && expr.charAt(i - 1) == '.';
                if (namespace) {
                    // ns:function(
                    int k = j + 1;
                    while (k < n && Character.isJavaIdentifierPart(expr.charAt(k))) {
                        k++;
                    }
                    out.append(expr, i, k);
                    i = k;
                    continue;
                }
                if (member || (segs.size() == 1 && (call || KEYWORDS.contains(segs.get(0))))) {
                    out.append(expr, i, j);
                    i = j;
                    continue;
                }
                int varSegs = call ? segs.size() - 1 : segs.size();
                String var = String.join(".", segs.subList(0, varSegs));
                if (vars != null) {
                    vars.add(var);
                }
                out.append(toJexlName(var));
                if (call) {
                    out.append('.').append(segs.get(segs.size() - 1));
                }
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
