package com.shitu.location.epathmap.model.bean;

/**
 * 区域标签（搜索界面的回调类型）
 */
public class LocationRegionTagData {
}
