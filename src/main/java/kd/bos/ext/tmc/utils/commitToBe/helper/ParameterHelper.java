/*
 * Reads app parameters through the system parameter service's cached loaders. One method reads an
 * app-wide custom parameter by key; the other reads an org-level app parameter and turns it into a
 * string. Both give null when no value comes back.
 */
package kd.bos.ext.tmc.utils.commitToBe.helper;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数读取工具类
 */
public class ParameterHelper {

	/**
	 * 参数的视图类型，与其他读取应用参数的地方一致
	 */
	private static final String VIEW_TYPE = "08";

	private ParameterHelper() {
	}

	/**
	 * 从缓存获取应用的自定义参数
	 * <br>Returns null when the app has no custom parameter of that key.
	 *
	 * @param appId 应用id
	 * @param key 参数标识
	 * @return 参数值
	 */
	public static String getAppCustomPatameterFromCache(String appId, String key) {
		AppCustomParam customParam = new AppCustomParam(appId, Collections.singleton(key));
		Map<String, String> paramMap = SystemParamServiceHelper.loadAppCustomParameterFromCache(customParam);
		// A null map is handled like a missing key, so callers only need to test the result for
		// null.
		if (paramMap == null) {
			return null;
		}
		return paramMap.get(key);
	}

	/**
	 * 获取组织的应用参数，转成字符串
	 * <br>Returns null when the org has no value for the key; any other value is given as its
	 * String.valueOf.
	 *
	 * @param appId 应用id
	 * @param orgId 组织id
	 * @param key 参数标识
	 * @return 参数值
	 */
	public static String getAppStringParameter(String appId, long orgId, String key) {
		AppParam param = new AppParam();
		param.setAppId(appId);
		param.setOrgId(orgId);
		param.setViewType(VIEW_TYPE);
		Object value = SystemParamServiceHelper.loadAppParameterFromCache(param, key);
		// String.valueOf turns a Boolean parameter into "true" or "false" and a number into its
		// decimal text, so callers compare strings.
		return value == null ? null : String.valueOf(value);
	}
}
