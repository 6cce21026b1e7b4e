/*
 * Holds an eagerly created instance with two maps, one of cached data units per table id and one
 * of FleetCircleManager objects per table id; both accessors are plain map lookups that return
 * null for unknown ids.
 */
package app.support;

import datatable.DataTableDataUnit;
import app.device.FleetCircleManager;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存管理
 */

public class CacheManager {

    public static CacheManager instance = new CacheManager();

    /**
     * The outer key is the table id; the inner map is what getHistory returns.
     */
    public ConcurrentHashMap<Integer,HashMap<Integer, DataTableDataUnit>> caches;
    public HashMap<Integer, FleetCircleManager> tables;


    public static CacheManager getInstance() {
        // The field is set when the class loads, so this branch runs only if instance has been set
        // to null elsewhere.
        if (instance == null) {
            synchronized (CacheManager.class) {
                instance = new CacheManager();
            }
        }
        return instance;
    }

    public CacheManager() {
        caches = new ConcurrentHashMap<>();
        tables = new HashMap<>();
    }

    // 获取指定表
    public FleetCircleManager getTable(Integer tableId){
        return tables.get(tableId);
    }

    // 列出指定表格内的缓存范围
    public HashMap<Integer,DataTableDataUnit> getHistory(int tableId){
        return caches.get(tableId);
    }

}
