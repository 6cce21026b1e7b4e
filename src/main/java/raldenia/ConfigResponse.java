/*
 * Config reply bound to the originating frame whose body is only the config value encoded by
 * ByteUtils.shortToBytes, under the CONFIG_RESPONSE command type.
 */
package raldenia;

import app.protocol2.CommandType;
import app.protocol2.Frame;
import app.response.BaseResponse;
import app.util.ByteUtils;

/**
 * 配置响应
 */
public class ConfigResponse extends BaseResponse {

    private final  int config;

    public ConfigResponse(int config, Frame origin) {
        super("CONFIG_RESPONSE", origin, CommandType.CONFIG_RESPONSE);
        this.config = config;
    }

    @Override
    public byte[] toBytes() {
        return ByteUtils.concat(ByteUtils.shortToBytes(config));
    }
}
