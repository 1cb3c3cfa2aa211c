/*
 * Module named in the Integration annotation; SMPP_GATE is its only value.
 */
package com.torvator.dependencedb.annotation;

public enum ModuleName {
    SMPP_GATE
}
