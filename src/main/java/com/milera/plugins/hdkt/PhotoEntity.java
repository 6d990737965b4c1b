package com.milera.plugins.hdkt;

import java.io.Serializable;

/**
 * One picture of the photo screen: type "path" with val the file's path for photos taken here, or
 * whatever type and value the page hands in. Travels between the screens as the "list" extra.
 */
public class PhotoEntity implements Serializable {
    public String type;//图片类型
    public String val;//图片内容

    public PhotoEntity(String type, String val) {
        this.type = type;
        this.val = val;
    }
}
