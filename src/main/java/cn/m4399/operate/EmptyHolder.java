/*
 * Declares an empty package-private class with no fields or methods.
 */
package cn.m4399.operate;

class EmptyHolder {
}
