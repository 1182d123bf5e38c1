/*
 * Sends payment results from Java to the Lua side. buyRespondse puts a purchase outcome into a map
 * tagged with a fixed action id, turns it into a JSON string with Hashon, and passes it to
 * onResponseToCpp. That method calls the Lua global function of the same name with the string.
 */
package com.dalnelia.tplatform;

import com.mob.tools.utils.Hashon;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Java 到 C++/Lua 的回调入口
 */
public class TPlatformUtils {

    /**
     * The Lua side reads this id from java2Cpp2LuaActionId to tell buy responses apart; the tests
     * listen for 556016.
     */
    private static int ACTION_JAVA_2_CPP_2_LUA_BUY_RESPONSE = 556016;

    public enum EPayResult {
        EPayResult_Succeed,
        EPayResult_Fail
    }

    public enum EPayType {
        EPayType_GooglePlay
    }

    public static void onResponseToCpp(String paramsJson) {
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onResponseToCpp", paramsJson);
    }

    /**
     * payResult is sent as an int; the tests compare ret with EPayResult ordinals, so Succeed
     * arrives as 0 and Fail as 1.
     */
    public static void buyRespondse(int payResult, int code, int payType, String tradeNo, String purchaseToken, String orderId) {
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("java2Cpp2LuaActionId", ACTION_JAVA_2_CPP_2_LUA_BUY_RESPONSE);
        paramsMap.put("ret", payResult);
        paramsMap.put("code", code);
        paramsMap.put("pay_type", payType);
        paramsMap.put("trade_no", tradeNo);
        paramsMap.put("purchase_token", purchaseToken);
        paramsMap.put("order_id", orderId);
        onResponseToCpp(new Hashon().fromHashMap(paramsMap));
    }
}
