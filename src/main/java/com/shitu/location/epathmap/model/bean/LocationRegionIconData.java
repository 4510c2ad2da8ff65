package com.shitu.location.epathmap.model.bean;

/**
 * 区域类型的图标（搜索界面的回调类型）
 */
public class LocationRegionIconData {
}
