package com.evrerel.ercs.core.modulemgr;

//功能模块指为了实现某一系统功能而建立的程序模块(Module)。

public interface IModuleBase {
    /**
     * @brief 初始化该模块
     */
    void init();

    /**
     * @brief 释放该模块
     */
    void release();
}
