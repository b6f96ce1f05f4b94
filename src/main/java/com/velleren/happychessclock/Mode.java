/*
 * Time-control modes a game can use, listed by name only.
 */
package com.velleren.happychessclock;

/** タイムコントロールモード **/
public enum Mode{
    /** 制限時間がなくなったら負け **/
    SuddenDeath,
    /** 1手指すごとに一定秒数を加える **/
    Fischer,
    Delay,
    USDelay,
    CountingUp
}
