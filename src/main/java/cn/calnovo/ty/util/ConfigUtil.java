package cn.calnovo.ty.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.Map;

public class ConfigUtil {

    /**
     * Replaces the whole stored config with this map, serialized as JSON under "appConfig".
     */
    public static void save(Map<String,Object> configMap){
        SharePreUtil.Companion.putString("appConfig", JSON.toJSONString(configMap));
    }

    /**
     * Rereads and reparses the preference on every call, so each getter below does a full parse; a
     * parse exception or no saved config yields an empty map.
     */
    public static Map<String,Object> getConfigMap(){
        String str = SharePreUtil.Companion.getString("appConfig");
        Map configMap;
        try{
            configMap  = JSON.parseObject(str,new TypeReference<HashMap<String,Object>>(){});
            if (configMap == null) configMap = new HashMap(0);
        }catch (Exception e){
            configMap = new HashMap(0);
        }
        return configMap;
    }

    public static String getUserManual(){
        return DataUtil.Companion.getString(getConfigMap().get("userManual"));
    }

    public static String getPointMsg(){
        return DataUtil.Companion.getString(getConfigMap().get("pointMsg"));
    }

    public static String getService(){
        return DataUtil.Companion.getString(getConfigMap().get("service"));
    }

    public static String getMuserManual() {
        return DataUtil.Companion.getString(getConfigMap().get("muserManual"));
    }
}
