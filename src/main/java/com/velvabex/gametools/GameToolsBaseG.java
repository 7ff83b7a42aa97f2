/*
 * Empty abstract class with no members, usable only as a superclass.
 */
package com.velvabex.gametools;

public abstract class GameToolsBaseG {

}
