/*
 * Declares no fields or methods; it is only a type name.
 */
package cn.m4399.operate;

public class SdkHolder {
}
