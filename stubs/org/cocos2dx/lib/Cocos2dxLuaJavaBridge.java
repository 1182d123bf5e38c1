// Stand-in for the Cocos2d-x engine's Java to Lua bridge: there is no game here,
// so it logs (tag "cocos2dx") what the game's Lua function would receive.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.i("cocos2dx", luaFunctionName + " " + value);
        return 0;
    }
}
