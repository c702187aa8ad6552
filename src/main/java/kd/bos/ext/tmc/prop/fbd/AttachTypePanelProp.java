/*
 * Constant key sets for the attachment type panel. Each set is wrapped unmodifiable, so adding to
 * it throws UnsupportedOperationException, and the private constructor stops instantiation. File
 * types are stored lower-case, so "PDF" must be lower-cased before the lookup to match.
 */
package kd.bos.ext.tmc.prop.fbd;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 附件分类面板属性定义
 */
public class AttachTypePanelProp {

    /**
     * 附件操作列中由分类面板控制显隐的操作：预览、下载、重命名、重分类、删除
     */
    public static final Set<String> ENTRY_OP_COLUMN_KEY = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("preview", "download", "rename", "retype", "deleteattach")));

    /**
     * 单据不是暂存状态时仍显示的操作：预览、下载
     */
    public static final Set<String> ENTRY_OP_COLUMN_NOT_SAVE_SHOW_KEY = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("preview", "download")));

    /**
     * 支持预览的文件类型（小写）：pdf及常见图片
     */
    public static final Set<String> SUPPORT_PREVIEW_TYPE = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("pdf", "jpg", "jpeg", "png", "gif", "bmp")));

    private AttachTypePanelProp() {
    }
}
