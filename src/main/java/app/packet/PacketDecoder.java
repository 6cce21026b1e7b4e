/*
 * Decodes a fixed-layout binary response into a PositionRange by slicing four counters out of the
 * byte array. Byte 0 holds a packet type that is skipped. Bytes 1 to 3 and 6 to 8 are read as
 * ints, and bytes 4 to 5 and 9 to 10 as shorts, each through ByteUtils, so a full payload is 11
 * bytes.
 */
package app.packet;

import app.util.ByteUtils;

import app.protocol.PositionRange;

import java.util.Arrays;

import parser.AbstractParser;

public class PacketDecoder extends AbstractParser<PositionRange>
{
    @Override
    public PositionRange parse(byte[] encodedResponse)
    {
        // Field layout of the payload, offsets indexed from 0
        final int PACKET_TYPE_OFFSET = 0;
        final int PACKET_TYPE_SIZE = 1;
        // Each offset is the previous offset plus its size, so changing one size shifts every
        // later field.
        final int BITCOIN_SATOSHI_COUNTER_OFFSET = PACKET_TYPE_OFFSET + PACKET_TYPE_SIZE;
        final int BITCOIN_SATOSHI_COUNTER_SIZE = 3;
        final int BITCOIN_FRESH_SATOSHI_COUNTER_OFFSET = BITCOIN_SATOSHI_COUNTER_OFFSET + BITCOIN_SATOSHI_COUNTER_SIZE;
        final int BITCOIN_FRESH_SATOSHI_COUNTER_SIZE = 2;
        final int USD_CENTS_COUNTER_OFFSET = BITCOIN_FRESH_SATOSHI_COUNTER_OFFSET + BITCOIN_FRESH_SATOSHI_COUNTER_SIZE;
        final int USD_CENTS_COUNTER_SIZE = 3;
        final int USD_FRESH_CENTS_COUNTER_OFFSET = USD_CENTS_COUNTER_OFFSET + USD_CENTS_COUNTER_SIZE;
        final int USD_FRESH_CENTS_COUNTER_SIZE = 2;
        
        // Arrays.copyOfRange pads with zero bytes when the end passes the array length but throws
        // when the start does, so input shorter than 9 bytes throws, while 9 or 10 bytes leave the
        // last counter partly zero-filled.
        byte[] v = Arrays.copyOfRange(encodedResponse, BITCOIN_SATOSHI_COUNTER_OFFSET, (BITCOIN_SATOSHI_COUNTER_OFFSET + BITCOIN_SATOSHI_COUNTER_SIZE));
        int bitcoin_satoshi_counter = ByteUtils.bytesToInt(v);

        v = Arrays.copyOfRange(encodedResponse, BITCOIN_FRESH_SATOSHI_COUNTER_OFFSET, (BITCOIN_FRESH_SATOSHI_COUNTER_OFFSET + BITCOIN_FRESH_SATOSHI_COUNTER_SIZE));
        short bitcoin_fresh_satoshi_counter = ByteUtils.bytesToShort(v);

        v = Arrays.copyOfRange(encodedResponse, USD_CENTS_COUNTER_OFFSET, (USD_CENTS_COUNTER_OFFSET + USD_CENTS_COUNTER_SIZE));
        int usd_cents_counter = ByteUtils.bytesToInt(v);

        v = Arrays.copyOfRange(encodedResponse, USD_FRESH_CENTS_COUNTER_OFFSET, (USD_FRESH_CENTS_COUNTER_OFFSET + USD_FRESH_CENTS_COUNTER_SIZE));
        short usd_fresh_cents_counter = ByteUtils.bytesToShort(v);

        // Arguments go in payload order: satoshi counter, fresh satoshi counter, cents counter,
        // fresh cents counter.
        PositionRange range = new PositionRange(bitcoin_satoshi_counter,bitcoin_fresh_satoshi_counter,usd_cents_counter,usd_fresh_cents_counter);
        return range;
    }
}
