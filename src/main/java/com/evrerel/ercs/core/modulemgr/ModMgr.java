/*
 * Holds modules in a static list, calling init on each as it is added and release on each in
 * insertion order. A failed release is asserted and the loop continues. The list is then cleared
 * and set to null, so neither addModule nor releaseAll can follow.
 */
package com.evrerel.ercs.core.modulemgr;

import com.evrerel.ercs.util.RcsDebug;

import java.util.Iterator;
import java.util.LinkedList;

//模块管理器：只关心模块的初始化和释放
public final class ModMgr {
    // The private constructor
    private ModMgr() {
    }

    // Release all module
    public static void releaseAll() {
        // The size is taken first so each later assert can detect a release that adds or removes
        // modules.
        int moduleNum = allModules.size();
        final Iterator<IModuleBase> itemIter = allModules.iterator();
        while (itemIter.hasNext()) {
            final IModuleBase item = itemIter.next();
            try {
                item.release();
            } catch (Throwable e) {
                RcsDebug.classicAssert(false, e);
            }

            // a module's release must not add or remove modules
            RcsDebug.classicAssert(allModules.size() == moduleNum,
                            "模块release函数里只能释放自己占用的资源，不允许访问其它模块" + item.toString());
        }

        allModules.clear();
        allModules = null;
    }
    
    // add module to ModMgr
    private static void addModule(IModuleBase module) {
        // 模块的初始化在加入时进行
        module.init();
        // The module is listed only after init returns, so one whose init throws is never
        // released.
        allModules.add(module);
    }

    private static LinkedList<IModuleBase> allModules = new LinkedList<IModuleBase>();
}
