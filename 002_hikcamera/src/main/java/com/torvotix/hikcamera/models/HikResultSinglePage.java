package com.torvotix.hikcamera.models;

/**
 * ISC 单页回复: data 中的 list
 */
public class HikResultSinglePage extends HikResultSingleData {
}
