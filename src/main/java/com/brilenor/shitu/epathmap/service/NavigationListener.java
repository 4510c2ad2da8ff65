/*
 * Empty marker type; UpdateService keeps one in a field and clears it on destroy.
 */
package com.brilenor.shitu.epathmap.service;

public interface NavigationListener {
}
