/*
 * Null and emptiness checks kept in one place, so strings, collections, maps, arrays and numbers
 * are all judged by the same rules.
 */
package kd.bos.ext.tmc.utils.commitToBe.helper;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 判空工具类
 */
public class EmptyUtil {

	private EmptyUtil() {
	}

	/**
	 * 是否为空：null、空字符串、空集合、空Map、空数组，以及等于0的数值
	 * <br>A number equal to zero counts as empty, so a pk of 0 (an unsaved bill) or the blank
	 * attach type id 0 is empty. Any other object, a DynamicObject or Boolean.FALSE included, is
	 * not empty. A string of spaces is not empty (see isBlank).
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			return ((CharSequence) obj).length() == 0;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		// Reflection covers primitive arrays such as int[], which are not Object[].
		if (obj.getClass().isArray()) {
			return Array.getLength(obj) == 0;
		}
		if (obj instanceof Number) {
			// Compares as a double, so 0, 0L, 0.0, -0.0 and a BigDecimal zero all count as empty,
			// while 0.0001 does not.
			return ((Number) obj).doubleValue() == 0D;
		}
		return false;
	}

	/**
	 * 是否不为空，与isEmpty相反
	 */
	public static boolean isNoEmpty(Object obj) {
		return !isEmpty(obj);
	}

	/**
	 * 是否为空白：null或只含空白字符
	 */
	public static boolean isBlank(String str) {
		return StringUtils.isBlank(str);
	}
}
