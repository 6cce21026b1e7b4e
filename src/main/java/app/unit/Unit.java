/*
 * Maps each one-byte unit code to a display symbol and a scale held as a decimal string. Constants
 * are grouped by physical quantity, mostly in blocks of eight codes with unassigned codes between
 * blocks. scaleForCode turns a raw code into its scale by scanning every constant and returns null
 * when none matches; getScale gives the same string for a known constant.
 */
package app.unit;

public enum Unit {
    /**
     * Dimensionless codes 0x00 to 0x07 step through eight scales, from 1000 down to 0.0001, one
     * decade per code, with an empty symbol.
     */
    NONE_1000((byte) 0x00, "", 0, "1000"),                 // 无/常数
    NONE_100((byte) 0x01, "", 0, "100"),
    NONE_10((byte) 0x02, "", 0, "10"),
    NONE_1((byte) 0x03, "", 0, "1"),
    NONE_01((byte) 0x04, "", 0, "0.1"),
    NONE_001((byte) 0x05, "", 0, "0.01"),
    NONE_0001((byte) 0x06, "", 0, "0.001"),
    NONE_00001((byte) 0x07, "", 0, "0.0001"),

    /**
     * In each quantity block the first three codes use the larger unit at scales 1, 0.1 and 0.01,
     * and the next four use the smaller unit at 1 down to 0.001; here 0x0A is 0.01 V and 0x0D is
     * 0.01 mV.
     */
    VOL_1V((byte) 0x08, "V", 0, "1"),                       // 电压
    VOL_01V((byte) 0x09, "V", 0, "0.1"),                       // 电压
    VOL_001V((byte) 0x0A, "V", 0, "0.01"),                 // 电压
    VOL_1MV((byte) 0x0B, "mV", 0, "1"),                       // 电压
    VOL_01MV((byte) 0x0C, "mV", 0, "0.1"),                       // 电压
    VOL_001MV((byte) 0x0D, "mV", 0, "0.01"),                 // 电压
    VOL_0001MV((byte) 0x0E, "mV", 0, "0.001"),                 // 电压

    /**
     * Code 0x0F falls in a gap, so scaleForCode returns null for it, as it does for 0x17, 0x1F,
     * 0x27 and 0x2F.
     */
    CUR_1A((byte) 0x10, "A", 0, "1"),               // 电流
    CUR_01A((byte) 0x11, "A", 0, "0.1"),                 // 电流
    CUR_001A((byte) 0x12, "A", 0, "0.01"),           // 电流
    CUR_1MA((byte) 0x13, "mA", 0, "1"),               // 电流
    CUR_01MA((byte) 0x14, "mA", 0, "0.1"),                 // 电流
    CUR_001MA((byte) 0x15, "mA", 0, "0.01"),           // 电流
    CUR_0001MA((byte) 0x16, "mA", 0, "0.001"),           // 电流

    FRE_1KHZ((byte) 0x18, "kHz", 0, "1"),          // 频率
    FRE_01KHZ((byte) 0x19, "kHz", 0, "0.1"),         // 频率
    FRE_001KHZ((byte) 0x1A, "kHz", 0, "0.01"),     // 频率
    FRE_1HZ((byte) 0x1B, "Hz", 0, "1"),            // 频率
    FRE_01HZ((byte) 0x1C, "Hz", 0, "0.1"),           // 频率
    FRE_001HZ((byte) 0x1D, "Hz", 0, "0.01"),      // 频率
    FRE_0001HZ((byte) 0x1E, "Hz", 0, "0.001"),      // 频率

    RPOWER_1KVAR((byte) 0x20, "kvar", 0, "1"),   // 无功功率
    RPOWER_01KVAR((byte) 0x21, "kvar", 0, "0.1"),    // 无功功率
    RPOWER_001KVAR((byte) 0x22, "kvar", 0, "0.01"),   // 无功功率
    RPOWER_1VAR((byte) 0x23, "var", 0, "1"),// 无功功率
    RPOWER_01VAR((byte) 0x24, "var", 0, "0.1"),  // 无功功率
    RPOWER_001VAR((byte) 0x25, "var", 0, "0.01"),   // 无功功率
    RPOWER_0001VAR((byte) 0x26, "var", 0, "0.001"),   // 无功功率

    APOWER_1KW((byte) 0x28, "kW", 0, "1"),          // 有功功率
    APOWER_01KW((byte) 0x29, "kW", 0, "0.1"),         // 有功功率
    APOWER_001KW((byte) 0x2A, "kW", 0, "0.01"),     // 有功功率
    APOWER_1W((byte) 0x2B, "W", 0, "1"),            // 有功功率
    APOWER_01W((byte) 0x2C, "W", 0, "0.1"),           // 有功功率
    APOWER_001W((byte) 0x2D, "W", 0, "0.01"),      // 有功功率
    APOWER_0001W((byte) 0x2E, "W", 0, "0.001"),      // 有功功率

    ENERGY_1KWH((byte) 0x30, "kWh", 0, "1"),         // 电量
    ENERGY_01KWH((byte) 0x31, "kWh", 0, "0.1"),        // 电量
    ENERGY_001KWH((byte) 0x32, "kWh", 0, "0.01"),    // 电量
    ENERGY_1WH((byte) 0x33, "Wh", 0, "1"),// 电量
    ENERGY_01WH((byte) 0x34, "Wh", 0, "0.1"), // 电量
    ENERGY_001WH((byte) 0x35, "Wh", 0, "0.01"),   // 电量
    ENERGY_0001WH((byte) 0x36, "Wh", 0, "0.001"),   // 电量
    /**
     * Fills the eighth slot of the energy block, giving kWh a 0.001 scale beside the Wh entries.
     */
    ENERGY_0001KWH((byte) 0x37, "kWh", 0, "0.001"),   // 电量

    BATTERY_CAP_1AH((byte) 0x38, "Ah", 0, "1"),// 电池容量
    BATTERY_CAP_01AH((byte) 0x39, "Ah", 0, "0.1"), // 电池容量
    BATTERY_CAP_001AH((byte) 0x3A, "Ah", 0, "0.01"),   // 电池容量
    BATTERY_CAP_1MAH((byte) 0x3B, "mAh", 0, "1"),// 电池容量
    BATTERY_CAP_01MAH((byte) 0x3C, "mAh", 0, "0.1"), // 电池容量
    BATTERY_CAP_001MAH((byte) 0x3D, "mAh", 0, "0.01"),   // 电池容量
    BATTERY_CAP_0001MAH((byte) 0x3E, "mAh", 0, "0.001"),   // 电池容量

    /**
     * Every time code has scale 1; only the symbol tells milliseconds from years.
     */
    TIME_MS((byte) 0x40, "ms", 0, "1"),         // 时间
    TIME_S((byte) 0x41, "s", 0, "1"),// 时间
    TIME_MIN((byte) 0x42, "min", 0, "1"), // 时间
    TIME_HOUR((byte) 0x43, "hour", 0, "1"),   // 时间
    TIME_DAY((byte) 0x44, "day", 0, "1"),   // 时间
    TIME_MONTH((byte) 0x45, "month", 0, "1"),   // 时间
    TIME_YEAR((byte) 0x46, "year", 0, "1"),// 时间
    TIME_WEEK((byte) 0x47, "week", 0, "1"),   // 时间

    LENGTH_MM((byte) 0x48, "mm", 0, "1"),  // 长度
    LENGTH_CM((byte) 0x49, "cm", 0, "1"),  // 长度
    LENGTH_DM((byte) 0x4A, "dm", 0, "1"),  // 长度
    LENGTH_M((byte) 0x4B, "m", 0, "1"),  // 长度
    LENGTH_KM((byte) 0x4C, "km", 0, "1"),  // 长度
    LENGTH_INCH((byte) 0x4D, "inch", 0, "1"),  // 长度
    LENGTH_FOOT((byte) 0x4E, "foot", 0, "1"),  // 长度
    LENGTH_MILE((byte) 0x4F, "mile", 0, "1"),  // 长度

    SPEED_KMH((byte) 0x50, "km/h", 0, "1"),         // 速度
    SPEED_MH((byte) 0x51, "m/h", 0, "1"),         // 速度
    SPEED_MS((byte) 0x52, "m/s", 0, "1"),         // 速度


    /**
     * Codes 0x53 to 0x57 and 0x5A to 0x5F are unassigned and map to no scale.
     */
    QUALITY_1KG((byte) 0x58, "kg", 0, "1"),         // 质量
    QUALITY_01KG((byte) 0x59, "kg", 0, "0.1"),         // 质量

    TEMP_1C((byte) 0x60, "℃", 0, "1"),        // 温度
    TEMP_1F((byte) 0x61, "℉", 0, "1"),        // 温度
    TEMP_01C((byte) 0x62, "℃", 0, "0.1"),        // 温度
    TEMP_01F((byte) 0x63, "℉", 0, "0.1"),        // 温度

    EFFICIENCY_1C((byte) 0x64, "C", 0, "1"),        // 效率
    EFFICIENCY_01C((byte) 0x65, "C", 0, "0.1"),        // 效率

    VOLUME_1L((byte) 0x68, "L", 0, "1"),        // 体积
    VOLUME_01L((byte) 0x69, "L", 0, "0.1"),        // 体积

    PRESSURE_1PA((byte) 0x6A, "Pa", 0, "1"),        // 压强
    PRESSURE_1BAR((byte) 0x6B, "bar", 0, "1"),        // 压强
    PRESSURE_01BAR((byte) 0x6C, "bar", 0, "0.1"),        // 压强
    PRESSURE_1PSI((byte) 0x6D, "psi", 0, "1"),        // 压强
    PRESSURE_01PSI((byte) 0x6E, "psi", 0, "0.1"),        // 压强
    PRESSURE_1KPA((byte) 0x6F, "kPa", 0, "1"),        // 压强

    ANGLE_1((byte) 0x70, "°", 0, "1"),          // 角度
    ANGLE_01((byte) 0x71, "°", 0, "0.1"),        // 角度
    ANGLE_POINT_1((byte) 0x72, "′", 0, "1"),     // 角分
    ANGLE_POINT_01((byte) 0x73, "′", 0, "0.1"),       // 角分
    ANGLE_POINT_SEC_1((byte) 0x74, "″", 0, "1"),     // 角秒
    ANGLE_SEC_01((byte) 0x75, "″", 0, "0.1"),       // 角秒

    PER_1((byte) 0x78, "%", 0, "1"),           // 百分比
    PER_01((byte) 0x79, "%", 0, "0.1"),           // 百分比

    DB_01((byte) 0x7A, "dB", 0, "0.1"),           //分贝

    /**
     * The last four codes name text and hex encodings rather than physical units, each with scale
     * 1.
     */
    ASCII((byte) 0x7C, "ASCII", 0, "1"),       // 数字类型
    UTF8((byte) 0x7D, "UTF-8", 0, "1"),
    UTF16((byte) 0x7E, "UTF-16", 0, "1"),
    HEX((byte) 0x7F, "Hex", 0, "1");          // Hex 数字类

    /**
     * All codes lie in 0x00 to 0x7F, so any negative byte passed to scaleForCode matches nothing.
     */
    private byte code;
    private String symbol;//symbol
    private String scale;//scale

    Unit(byte code, String symbol, int ram, String scale) {
        this.code = code;
        this.symbol = symbol;
        this.scale = scale;
    }
    /**
     * Linear search over values(), which returns a new array on each call; it returns the scale of
     * the constant whose code equals the argument, e.g. (byte) 0x21 gives "0.1" (kvar).
     */
    public static String scaleForCode(byte code) {
        Unit[] units = values();
        int count = units.length;

        for (int index = 0; index < count; ++index) {
            Unit unit = units[index];
            // Codes are distinct across all constants, so the first match is the only match.
            if (unit.code == code) {
                return unit.getScale();
            }
        }

        // Null means an unknown code, and callers must handle it.
        return null;
    }
    public String getScale() {
        return scale;
    }

}
