package com.evrerel.ercs.core.messagemgr;

//观察者模式：定义对象间的一种一对多的依赖关系，当一个对象的状态发生改变时，所有依赖于它的对象都得到通知被自动更新。
//所有观察者接口的公共基础接口
public interface IObserverBase {

}
