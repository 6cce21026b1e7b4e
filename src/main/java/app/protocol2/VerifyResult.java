package app.protocol2;

/**
 * Length, check code and sequence failures are reported as separate outcomes.
 */
public enum VerifyResult {
  DATA_VERIFY_SUCCESS,      // 数据校验成功
  DATA_LENGTH_NO_MATCH,     // 数据长度不匹配
  DATA_CRC_NO_MATCH,        // check码不匹配
  DATA_SEQUENCE_ERROR       // 数据序号错误
}
