/*
 * Models a protobuf message with an optional int32 result code (tag 1) and an optional string
 * description (tag 2), using the Wire runtime. The nested adapter turns bytes into a Builder and
 * then an immutable instance, and turns an instance back into bytes. Tags it does not recognise
 * are kept as unknown fields and written back after the known ones, so a round trip keeps them.
 */
package com.coloros.phoneclonedownloader.response;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;

import okio.ByteString;

public final class ResultStatus extends Message<ResultStatus, ResultStatus.Builder> {

    public static final ProtoAdapter<ResultStatus> ADAPTER = new ResultStatusAdapter();

    public static final Integer DEFAULT_RESULT_CODE = 0;

    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#INT32"
    )
    public final Integer resultCode;

    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String resultDesc;

    @Override
    public Builder newBuilder() {
        return toBuilder();
    }

    /**
     * Either field may be null, which means the field was absent; encode then skips it.
     */
    public ResultStatus(Integer resultCode, String resultDesc, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.resultCode = resultCode;
        this.resultDesc = resultDesc;
    }

    /**
     * Returns a separate builder seeded with the current values and unknown fields, so edits to it
     * never change this instance.
     */
    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.resultCode = resultCode;
        builder.resultDesc = resultDesc;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof ResultStatus)) return false;
        ResultStatus o = (ResultStatus) other;
        // Two instances are equal only when both fields and the preserved unknown bytes match; two
        // nulls in the same field compare equal.
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(resultCode, o.resultCode)
                && Internal.equals(resultDesc, o.resultDesc);
    }

    @Override
    public int hashCode() {
        // The result is cached in the inherited hashCode field; a computed value of 0 looks like
        // "not yet computed" and is recalculated on each call.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (resultCode != null ? resultCode.hashCode() : 0);
            result = result * 37 + (resultDesc != null ? resultDesc.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (resultCode != null)
            builder.append(", resultCode=").append(resultCode);
        if (resultDesc != null)
            builder.append(", resultDesc=").append(resultDesc);
        // Each present field adds a leading ", ", and replacing the first two characters turns
        // that separator into the prefix; with no fields set, the empty buffer still becomes
        // "ResultStatus{}".
        return builder.replace(0, 2, "ResultStatus{")
                .append('}').toString();
    }

    public static
    final class Builder extends com.squareup.wire.Message.Builder<ResultStatus, Builder> {
        public Integer resultCode;

        public String resultDesc;

        public Builder() {
        }

        public Builder setResultCode(Integer resultCode) {
            this.resultCode = resultCode;
            return this;
        }

        public Builder setResultDesc(String resultDesc) {
            this.resultDesc = resultDesc;
            return this;
        }

        @Override
        public ResultStatus build() {
            return buildResultStatus();
        }

        public ResultStatus buildResultStatus() {
            return new ResultStatus(resultCode, resultDesc, super.buildUnknownFields());
        }
    }

    private static final class ResultStatusAdapter extends ProtoAdapter<ResultStatus> {
        ResultStatusAdapter() {
            super(FieldEncoding.LENGTH_DELIMITED, ResultStatus.class);
        }

        @Override
        public int encodedSize(ResultStatus value) {
            // Must agree byte for byte with encode. Example: resultCode 0 costs 1 tag byte plus 1
            // varint byte, and resultDesc "ok" costs 1 tag byte, 1 length byte and 2 text bytes,
            // giving 6 plus any unknown bytes.
            return (value.resultCode != null ? ProtoAdapter.INT32.encodedSizeWithTag(1, value.resultCode) : 0)
                    + (value.resultDesc != null ? ProtoAdapter.STRING.encodedSizeWithTag(2, value.resultDesc) : 0)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, ResultStatus value) throws IOException {
            if (value.resultCode != null) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.resultCode);
            if (value.resultDesc != null) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.resultDesc);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public ResultStatus decode(ProtoReader reader) throws IOException {
            ResultStatus.Builder builder = new Builder();
            long token = reader.beginMessage();
            // nextTag returns -1 at the end of the span opened by beginMessage; a repeated tag
            // overwrites the earlier value, so the last one wins.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: {
                        builder.setResultCode(ProtoAdapter.INT32.decode(reader));
                        break;
                    }
                    case 2: {
                        builder.setResultDesc(ProtoAdapter.STRING.decode(reader));
                        break;
                    }
                    default: {
                        // An unrecognised tag is read with a raw adapter for its wire type and
                        // stored rather than skipped, so it can be re-encoded.
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                        builder.addUnknownField(tag, fieldEncoding, value);
                    }
                }
            }
            // Closes the span so the reader resumes after this message when it is nested in
            // another.
            reader.endMessage(token);
            return builder.buildResultStatus();
        }

        @Override
        public ResultStatus redact(ResultStatus value) {
            // Neither field is marked redacted, so both values survive and only unknown fields are
            // dropped.
            Builder builder = value.toBuilder();
            builder.clearUnknownFields();
            return builder.buildResultStatus();
        }
    }
}
