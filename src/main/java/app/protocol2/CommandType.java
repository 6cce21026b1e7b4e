/*
 * Maps each command type to its numeric wire code and back through one shared map. Send and
 * response codes come in pairs, the response being the send code plus one, for example 0x50 and
 * 0x51. Apart from UNKNOWN, UPDATE_DATA_SEND at 0xd6 is the only code without a partner. fromCode
 * searches the map by value and getCode looks it up by key. UNKNOWN owns 0x0, so both directions
 * agree for it.
 */
package app.protocol2;

import java.util.HashMap;
import java.util.Map;

public enum CommandType {
  UNKNOWN,
  CONNECT_SEND,
  CONNECT_RESPONSE,
  REAL_DATA_SEND,
  REAL_DATA_RESPONSE,
  CONFIG_SEND,
  CONFIG_RESPONSE,
  CONTROL_SEND,
  CONTROL_RESPONSE,
  QUERY_SEND,
  QUERY_RESPONSE,
  RENEWAL_SEND,
  RENEWAL_RESPONSE,
  START_END_UPDATE_SEND,
  START_END_UPDATE_RESPONSE,
  UPDATE_SEND,
  UPDATE_RESPONSE,
  DIRECT_UPDATE_SEND,
  DIRECT_UPDATE_RESPONSE,
  IP_SEND,
  IP_RESPONSE,
  DOMAIN_SEND,
  DOMAIN_RESPONSE,
  TIME_SEND,
  TIME_RESPONSE,
  QUERY_PROPERTY_SEND,
  QUERY_PROPERTY_RESPONSE,
  QUERY_PROPERTY_TREE_SEND,
  QUERY_PROPERTY_TREE_RESPONSE,
  HEARTBEAT_SEND,
  HEARTBEAT_RESPONSE,
  RESET_FACTORY_RECEIVE,
  RESET_FACTORY_RESPONSE,
  SET_PASSWORD_SEND,
  SET_PASSWORD_RESPONSE,
  ADVANCED_PASSWORD_SEND,
  ADVANCED_PASSWORD_RESPONSE,
  NEW_RECORD_SEND,
  NEW_RECORD_RESPONSE,
  PAGE_QUERY_RECORD_SEND,
  PAGE_QUERY_RECORD_RESPONSE,
  CONTINUE_QUERY_RECORD_SEND,
  CONTINUE_QUERY_RECORD_RESPONSE,
  QUERY_DEVICE_EVENT_SEND,
  QUERY_DEVICE_EVENT_RESPONSE,
  UPDATE_DATA_SEND,
  QUERY_DATABASE,
  QUERY_DATABASE_RESPONSE,
  OPERATION_DATABASE,
  OPERATION_DATABASE_RESPONSE,
  FILE_TRANSFER_CMD_SEND,
  FILE_TRANSFER_CMD_RESPONSE,
  FILE_TRANSFER_DATA_SEND,
  FILE_TRANSFER_DATA_RESPONSE,
  QUERY_WITH_PARAMETERS_SEND,
  QUERY_WITH_PARAMETERS_RESPONSE,
  FLEET_DEVICE_INFO_QUERY_SEND,
  FLEET_DEVICE_INFO_QUERY_RESPONSE,
  FLEET_DATA_PROTOCOL_CONTENT_SEND,
  FLEET_DATA_PROTOCOL_CONTENT_RESPONSE,
  WIRELESS_DATA_CONVERSION_FLEET_DATA_CMD_SEND,
  WIRELESS_DATA_CONVERSION_FLEET_DATA_CMD_RESPONSE,
  PARAM_DATA_CONVERSION_FLEET_PARAM_TABLE_SEND,
  PARAM_DATA_CONVERSION_FLEET_PARAM_TABLE_RESPONSE,
  PARAM_DATA_CONVERSION_OPERATION,
  PARAM_DATA_CONVERSION_OPERATION_RESPONSE,
  CREATE_DATA_BASE,
  CREATE_DATA_BASE_RESPONSE,
  SEARCH_DATA_BASE,
  SEARCH_DATA_BASE_RESPONSE;

  /**
   * Every code stored here is distinct, and fromCode relies on that. HashMap iteration order is
   * unspecified, so a duplicated code would make fromCode's result depend on that order.
   */
  private static final Map<CommandType, Integer> codeMap = new HashMap<>();

  static {
    // 0x0 is registered for UNKNOWN, so fromCode(0) and a failed lookup both give UNKNOWN, and
    // getCode on UNKNOWN returns 0.
    codeMap.put(UNKNOWN, 0x0);
    codeMap.put(CONNECT_SEND, 0x10);
    codeMap.put(CONNECT_RESPONSE, 0x11);
    codeMap.put(REAL_DATA_SEND, 0x20);
    codeMap.put(REAL_DATA_RESPONSE, 0x21);
    codeMap.put(CONFIG_SEND, 0x30);
    codeMap.put(CONFIG_RESPONSE, 0x31);
    codeMap.put(CONTROL_SEND, 0x40);
    codeMap.put(CONTROL_RESPONSE, 0x41);
    codeMap.put(QUERY_SEND, 0x50);
    codeMap.put(QUERY_RESPONSE, 0x51);
    codeMap.put(RENEWAL_SEND, 0x60);
    codeMap.put(RENEWAL_RESPONSE, 0x61);
    codeMap.put(START_END_UPDATE_SEND, 0x70);
    codeMap.put(START_END_UPDATE_RESPONSE, 0x71);
    codeMap.put(UPDATE_SEND, 0x72);
    codeMap.put(UPDATE_RESPONSE, 0x73);
    // 0x74 to 0x77 have no entry, so fromCode maps them to UNKNOWN.
    codeMap.put(DIRECT_UPDATE_SEND, 0x78);
    codeMap.put(DIRECT_UPDATE_RESPONSE, 0x79);
    codeMap.put(IP_SEND, 0x80);
    codeMap.put(IP_RESPONSE, 0x81);
    codeMap.put(DOMAIN_SEND, 0x82);
    codeMap.put(DOMAIN_RESPONSE, 0x83);
    codeMap.put(TIME_SEND, 0x90);
    codeMap.put(TIME_RESPONSE, 0x91);
    codeMap.put(QUERY_PROPERTY_SEND, 0xa0);
    codeMap.put(QUERY_PROPERTY_RESPONSE, 0xa1);
    codeMap.put(QUERY_PROPERTY_TREE_SEND, 0xa2);
    codeMap.put(QUERY_PROPERTY_TREE_RESPONSE, 0xa3);
    codeMap.put(HEARTBEAT_SEND, 0xb0);
    codeMap.put(HEARTBEAT_RESPONSE, 0xb1);
    codeMap.put(RESET_FACTORY_RECEIVE, 0xb2);
    codeMap.put(RESET_FACTORY_RESPONSE, 0xb3);
    codeMap.put(SET_PASSWORD_SEND, 0xc0);
    codeMap.put(SET_PASSWORD_RESPONSE, 0xc1);
    codeMap.put(ADVANCED_PASSWORD_SEND, 0xc2);
    codeMap.put(ADVANCED_PASSWORD_RESPONSE, 0xc3);
    codeMap.put(NEW_RECORD_SEND, 0xd0);
    codeMap.put(NEW_RECORD_RESPONSE, 0xd1);
    codeMap.put(PAGE_QUERY_RECORD_SEND, 0xd2);
    codeMap.put(PAGE_QUERY_RECORD_RESPONSE, 0xd3);
    codeMap.put(CONTINUE_QUERY_RECORD_SEND, 0xd4);
    codeMap.put(CONTINUE_QUERY_RECORD_RESPONSE, 0xd5);
    // The order of these puts does not matter, only each key's value; 0xd6 is put after 0xd9, and
    // 0xd7 has no entry.
    codeMap.put(QUERY_DEVICE_EVENT_SEND, 0xd8);
    codeMap.put(QUERY_DEVICE_EVENT_RESPONSE, 0xd9);
    codeMap.put(UPDATE_DATA_SEND, 0xd6);
    codeMap.put(QUERY_DATABASE, 0xda);
    codeMap.put(QUERY_DATABASE_RESPONSE, 0xdb);
    codeMap.put(OPERATION_DATABASE, 0xdc);
    codeMap.put(OPERATION_DATABASE_RESPONSE, 0xdd);
    codeMap.put(FILE_TRANSFER_CMD_SEND, 0xe0);
    codeMap.put(FILE_TRANSFER_CMD_RESPONSE, 0xe1);
    codeMap.put(FILE_TRANSFER_DATA_SEND, 0xe2);
    codeMap.put(FILE_TRANSFER_DATA_RESPONSE, 0xe3);
    // 0xde and 0xdf lie numerically between the database codes and the file-transfer codes,
    // although they are put last in this block.
    codeMap.put(QUERY_WITH_PARAMETERS_SEND, 0xde);
    codeMap.put(QUERY_WITH_PARAMETERS_RESPONSE, 0xdf);
    // From here on the codes exceed 0xff, so they need two bytes; narrowed to one byte they would
    // clash with lower codes, for example 0x100 would become 0x00.
    codeMap.put(FLEET_DEVICE_INFO_QUERY_SEND, 0x100);
    codeMap.put(FLEET_DEVICE_INFO_QUERY_RESPONSE, 0x101);
    codeMap.put(FLEET_DATA_PROTOCOL_CONTENT_SEND, 0x102);
    codeMap.put(FLEET_DATA_PROTOCOL_CONTENT_RESPONSE, 0x103);
    codeMap.put(WIRELESS_DATA_CONVERSION_FLEET_DATA_CMD_SEND, 0x104);
    codeMap.put(WIRELESS_DATA_CONVERSION_FLEET_DATA_CMD_RESPONSE, 0x105);
    codeMap.put(PARAM_DATA_CONVERSION_FLEET_PARAM_TABLE_SEND, 0x106);
    codeMap.put(PARAM_DATA_CONVERSION_FLEET_PARAM_TABLE_RESPONSE, 0x107);
    codeMap.put(PARAM_DATA_CONVERSION_OPERATION, 0x108);
    codeMap.put(PARAM_DATA_CONVERSION_OPERATION_RESPONSE, 0x109);
    codeMap.put(CREATE_DATA_BASE, 0x10a);
    codeMap.put(CREATE_DATA_BASE_RESPONSE, 0x10b);
    codeMap.put(SEARCH_DATA_BASE, 0x10c);
    codeMap.put(SEARCH_DATA_BASE_RESPONSE, 0x10d);
  }

  /**
   * Does a linear scan over all entries on each call. Example: 0xd9 matches
   * QUERY_DEVICE_EVENT_RESPONSE; 0xd7 matches nothing, so orElse supplies UNKNOWN. The byte 0xd9
   * sign-extended to -39 also misses and gives UNKNOWN.
   */
  public static CommandType fromCode(int code) {
    return codeMap.entrySet().stream()
      .filter(e -> (e.getValue() == code))
      .findFirst()
      .map(Map.Entry::getKey)
      .orElse(CommandType.UNKNOWN);
  }

  /**
   * getOrDefault falls back to 0x0, UNKNOWN's code, if a constant has no entry, rather than
   * unboxing null as Audience and QueryMode do.
   */
  public int getCode() {
    return codeMap.getOrDefault(this, 0x0);
  }
}
