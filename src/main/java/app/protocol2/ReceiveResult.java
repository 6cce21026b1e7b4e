package app.protocol2;

/**
 * Only DATA_RECEIVE_FINISHED marks a complete frame.
 */
public enum ReceiveResult {
  DATA_RECEIVE_FINISHED, // 数据是一帧完整的数据（以FE开头，并且结尾有FE）
  DATA_RECEIVE_CONTINUE, // 当前是数据的中部或尾部分片，要继续接收
  DATA_RECEIVE_FIRST_NO_FE_START, // 第一帧数据没有以FE开头
  DATA_RECEIVE_NO_FIRST_FE_START, // 起始位无FE，丢弃后面的数据
  DATA_RECEIVE_EMPTY, // 数据为空
  DATA_STICKY_BUNS, // 接收到的数据大于一帧，有粘包状况
  DATA_RECEIVE_OUT_OF_BOUNDS, // 接收到的数据FE靠近边边（数组边界）的位置
}
