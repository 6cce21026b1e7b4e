package app.datatable;

import device.DataTable;

/**
 * 表格事件监听
 */
public interface DataEventListener {

    // 首包：开始传输
    void onEventStart(DataTable dataTable);
    // 数据包更新
    void onEventUpdate(DataTable dataTable);
    // 推送事件
    void onEventPush(DataTable dataTable);
    // 尾包：结束传输
    void onEventEnd(DataTable dataTable);

}
