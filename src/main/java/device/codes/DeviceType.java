/*
 * Gives each supported device type a numeric code through one static table built at class load;
 * getValue reads a constant's code and fromValue searches the table in reverse. Most codes are a
 * single byte shifted left by eight, such as 0x004500 for P6, while some, like 0x00FF0100 and
 * 0x00800100, carry a second byte above it, and System uses 0xFFFF00. DeviceTables keys its
 * integer maps by these same codes.
 */
package device.codes;

import java.util.HashMap;
import java.util.Map;

public enum DeviceType {
    System, A7, A10, MCU, EMP, BM500, P6, GY485, M12, CK_LCD, Inverter, PvCharger,
        CH, SP, CK, WCM, Bat, BatMaster, PvInverter, CMP, DMT, TPMS, GAS, CRS28,
        DCDC, BMS4S, BMS4S_48, P6II, L6, JDDU, PCU, SMP, SMP_III, C4, MEH, CVP, SP100,
        App, RSEA, BMS, BMS2, BMS3, DcCharger, XCM16, IH, AC6, LMP, TempSensor, MBM,
        DataStick, Crystal, Qoma33H, PCS_INV, PCS_DC, SP100_50, Photovoltaic,
        DieselGenerator, MeterSDM230, CX41, DX44, Truma, P3, NCVP, EPM, ACU, M10,
        BMSHigh, PCU_Slave, L7, MTS, RS32, SF100, BS, DTU;

    /**
     * Public and mutable, so entries added or replaced elsewhere change both lookups. Every
     * constant has exactly one entry and no two share a code, which keeps fromValue's result
     * independent of HashMap iteration order.
     */
    public static Map<DeviceType, Integer> valueByType;
    static {
        valueByType = new HashMap<>();

        valueByType.put(DeviceType.System, 0xFFFF00);
        // App holds code 0, so fromValue(0) returns App, not null.
        valueByType.put(DeviceType.App, 0x000000);
        valueByType.put(DeviceType.Crystal, 0x000700);
        valueByType.put(DeviceType.RS32, 0x000A00);
        valueByType.put(DeviceType.CMP, 0x000B00);
        valueByType.put(DeviceType.DMT, 0x000F00);
        valueByType.put(DeviceType.CH, 0x001000);
        valueByType.put(DeviceType.CK_LCD, 0x001A00);
        valueByType.put(DeviceType.SP, 0x001C00);
        valueByType.put(DeviceType.PvCharger, 0x003200);
        valueByType.put(DeviceType.CK, 0x003300);
        valueByType.put(DeviceType.WCM, 0x003400);
        valueByType.put(DeviceType.XCM16, 0x003600);
        valueByType.put(DeviceType.Bat, 0x003A00);
        valueByType.put(DeviceType.Inverter, 0x003C00);
        valueByType.put(DeviceType.LMP, 0x003D00);
        valueByType.put(DeviceType.BS, 0x003E00);
        valueByType.put(DeviceType.SP100, 0x004200);
        valueByType.put(DeviceType.BatMaster, 0x004300);
        valueByType.put(DeviceType.P6, 0x004500);
        valueByType.put(DeviceType.MCU, 0x004700);
        valueByType.put(DeviceType.EMP, 0x004800);
        valueByType.put(DeviceType.MBM, 0x004900);
        valueByType.put(DeviceType.BM500, 0x004A00);
        valueByType.put(DeviceType.L6, 0x004B00);
        valueByType.put(DeviceType.CRS28, 0x004C00);
        valueByType.put(DeviceType.GY485, 0x004D00);
        valueByType.put(DeviceType.A7, 0x004E00);
        valueByType.put(DeviceType.MEH, 0x004F00);
        valueByType.put(DeviceType.BMS4S, 0x005100);
        valueByType.put(DeviceType.PCU, 0x005200);
        valueByType.put(DeviceType.P6II, 0x005300);
        valueByType.put(DeviceType.JDDU, 0x005500);
        valueByType.put(DeviceType.SMP, 0x005600);
        // SMP_III is placed out of numeric order here; placement has no effect because the map is
        // unordered.
        valueByType.put(DeviceType.SMP_III, 0x007900);
        valueByType.put(DeviceType.C4, 0x005700);
        valueByType.put(DeviceType.DataStick, 0x005800);
        valueByType.put(DeviceType.AC6, 0x005900);
        valueByType.put(DeviceType.CVP, 0x005A00);
        valueByType.put(DeviceType.CX41, 0x005B00);
        valueByType.put(DeviceType.DX44, 0x005C00);
        valueByType.put(DeviceType.Qoma33H, 0x005D00);
        valueByType.put(DeviceType.PCS_INV, 0x005E00);
        valueByType.put(DeviceType.Photovoltaic, 0x005F00);
        valueByType.put(DeviceType.P3, 0x006000);
        valueByType.put(DeviceType.BMS4S_48, 0x006100);
        valueByType.put(DeviceType.A10, 0x006600);
        valueByType.put(DeviceType.NCVP, 0x006900);
        valueByType.put(DeviceType.PCU_Slave, 0x006A00);
        valueByType.put(DeviceType.M10, 0x006C00);
        valueByType.put(DeviceType.BMSHigh, 0x006D00);
        valueByType.put(DeviceType.L7, 0x006E00);
        valueByType.put(DeviceType.MTS, 0x006F00);
        valueByType.put(DeviceType.ACU, 0x007000);
        valueByType.put(DeviceType.SF100, 0x007400);
        valueByType.put(DeviceType.PCS_DC, 0x007500);
        valueByType.put(DeviceType.SP100_50, 0x007800);
        valueByType.put(DeviceType.DTU, 0x007E00);
        valueByType.put(DeviceType.PvInverter, 0x00FF00);
        // These four add a byte above PvInverter's 0x00FF00: 0x00FF0100 is 16,711,936 decimal,
        // distinct from 0x00FF00 (65,280).
        valueByType.put(DeviceType.DcCharger, 0x00FF0100);
        valueByType.put(DeviceType.BMS, 0x00FF0200);
        valueByType.put(DeviceType.BMS2, 0x00FF0300);
        valueByType.put(DeviceType.BMS3, 0x00FF0400);

        // This block shares the 0x0080 prefix and varies only the middle byte, from 0x01 for M12
        // to 0x0D for EPM; 0x02 and 0x06 have no entry.
        valueByType.put(DeviceType.M12, 0x00800100);
        valueByType.put(DeviceType.TPMS, 0x00800300);
        valueByType.put(DeviceType.GAS, 0x00800400);
        valueByType.put(DeviceType.TempSensor, 0x00800500);
        valueByType.put(DeviceType.DCDC, 0x00800700);
        valueByType.put(DeviceType.RSEA, 0x00800800);
        valueByType.put(DeviceType.IH, 0x00800900);
        valueByType.put(DeviceType.DieselGenerator, 0x00800A00);
        valueByType.put(DeviceType.MeterSDM230, 0x00800B00);
        valueByType.put(DeviceType.Truma, 0x00800C00);
        valueByType.put(DeviceType.EPM, 0x00800D00);
    }

    public static DeviceType fromValue(int deviceType) {
        for (Map.Entry<DeviceType, Integer> entry : valueByType.entrySet()) {
            // Unboxing makes == a numeric comparison; the linear scan costs one pass over the
            // table per call.
            if (entry.getValue() == deviceType) {
                return entry.getKey();
            }
        }
        // Unlike ChipModel and the other enums in this package, a code with no entry returns null
        // rather than a fallback constant, so callers must check for it.
        return null;
    }

    public int getValue() {
        // Unboxes the stored Integer; every constant is in the table so this sees no null, but
        // removing an entry would make it throw NullPointerException.
        return valueByType.get(this);
    }
}
