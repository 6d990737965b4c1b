/*
 * Shared string constants: three date-time patterns that differ only in their separators, and a
 * directory path for reader downloads.
 */
package com.zalrelia.wmofficer.utils;

public class Constant {


    public static final String TIME_FORMAT_01 = "yyyy:MM:dd:HH:mm:ss";
    public static final String TIME_FORMAT_02 = "yyyy-MM-dd HH:mm:ss";
    public static final String TIME_FORMAT_03 = "yyyy年MM月dd日HH时mm分ss秒";

    public static final String tbsReaderTemp = "/wmzz/download"; //TBS阅读器临时下载文件目录地址

}
