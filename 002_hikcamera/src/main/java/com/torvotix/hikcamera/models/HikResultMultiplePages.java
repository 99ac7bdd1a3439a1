package com.torvotix.hikcamera.models;

/**
 * ISC 分页回复: data 中的 total 与 list
 */
public class HikResultMultiplePages extends HikResultSingleData {
}
