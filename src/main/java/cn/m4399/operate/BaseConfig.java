package cn.m4399.operate;

/**
 * Empty base type for configuration classes.
 */
public abstract class BaseConfig {
}
