package cn.calnovo.ty.adapter;

/**
 * 快递员列表
 */
public class ExpressBase {}
