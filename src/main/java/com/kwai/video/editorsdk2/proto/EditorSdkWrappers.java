/*
 * Two nano-protobuf message classes share one shape: a nested message in field 1 and an int32
 * count in field 2. PayloadWrapper carries EditorSdkMessages.PayloadData and ResultWrapper carries
 * EditorSdkMessages.ResultData. writeTo must match computeSerializedSize field for field so that
 * the cached size agrees with the bytes written. Parsing goes through parseFrom or mergeFrom, and
 * both end in readFrom. The default values, a null payload and a zero count, are left off the
 * wire, so they read back as the same defaults.
 */
package com.kwai.video.editorsdk2.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public interface EditorSdkWrappers {

  public final static class PayloadWrapper extends MessageNano {

    public int count;
    public EditorSdkMessages.PayloadData payload;

    public PayloadWrapper() {
      clear();
    }

    public PayloadWrapper clear() {
      payload = null;
      count = 0;
      // Setting cachedSize to -1 marks the cached serialized size as stale, so the next size query
      // recomputes it from the reset fields.
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (payload != null) {
        output.writeMessage(1, payload);
      }
      // A zero count is not written. For example, count 5 with no payload serializes to the two
      // bytes 0x10 0x05, while count 0 with no payload serializes to no bytes at all.
      if (count != 0) {
        output.writeInt32(2, count);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (payload != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(1, payload);
      }
      if (count != 0) {
        size += CodedOutputByteBufferNano.computeInt32Size(2, count);
      }
      return size;
    }

    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
      return readFrom(input);
    }

    // Reads fields until the end of input or an unknown field that cannot be skipped.
    public PayloadWrapper readFrom(CodedInputByteBufferNano input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          // Tag 10 is field 1 with the length-delimited wire type ((1 << 3) | 2). An existing
          // payload is reused, so repeated occurrences of this field merge into one message rather
          // than replacing it.
          case 10:
          {
            if (payload == null) {
              payload = new EditorSdkMessages.PayloadData();
            }
            input.readMessage(payload);
            break;
          }
          // Tag 16 is field 2 with the varint wire type ((2 << 3) | 0); a later occurrence
          // overwrites an earlier count.
          case 16:
          {
            count = input.readInt32();
            break;
          }
          default:
          {
            // Unknown fields are skipped and not kept on the message, so they do not reappear when
            // the message is serialized again.
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
          }
        }
      }
    }

    public static PayloadWrapper parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      // Parses into a fresh instance, so no earlier state carries over; malformed bytes surface as
      // InvalidProtocolBufferNanoException.
      return MessageNano.mergeFrom(new PayloadWrapper(), data);
    }
  }

  /**
   * Mirrors PayloadWrapper tag for tag and differs only in the nested message type. Field numbers
   * here have to stay in step across writeTo, computeSerializedSize and readFrom.
   */
  public final static class ResultWrapper extends MessageNano {

    public int count;
    public EditorSdkMessages.ResultData payload;

    public ResultWrapper() {
      clear();
    }

    public ResultWrapper clear() {
      payload = null;
      count = 0;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
      if (payload != null) {
        output.writeMessage(1, payload);
      }
      if (count != 0) {
        output.writeInt32(2, count);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (payload != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(1, payload);
      }
      if (count != 0) {
        size += CodedOutputByteBufferNano.computeInt32Size(2, count);
      }
      return size;
    }

    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
      return readFrom(input);
    }

    // Reads fields until the end of input or an unknown field that cannot be skipped.
    public ResultWrapper readFrom(CodedInputByteBufferNano input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          case 10:
          {
            if (payload == null) {
              payload = new EditorSdkMessages.ResultData();
            }
            input.readMessage(payload);
            break;
          }
          case 16:
          {
            count = input.readInt32();
            break;
          }
          default:
          {
            if (!WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
          }
        }
      }
    }

    public static ResultWrapper parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new ResultWrapper(), data);
    }
  }
}
