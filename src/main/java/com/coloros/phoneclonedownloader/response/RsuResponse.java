/*
 * Models a protobuf response made of an optional nested ResultStatus (tag 1) and a repeated list
 * of ResultItem entries (tag 2), encoded and decoded with the Wire runtime. Decoding fills a
 * Builder, appending each tag-2 entry to its list in wire order, and then builds an instance that
 * holds an immutable copy of that list. Nested values are sized, encoded, decoded and redacted
 * through the ResultStatus and ResultItem adapters. Unrecognised tags are carried through as
 * unknown fields.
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
import java.util.List;

import okio.ByteString;

public final class RsuResponse extends Message<RsuResponse, RsuResponse.Builder> {

    public static final ProtoAdapter<RsuResponse> ADAPTER = new RsuResponseAdapter();

    @WireField(
            tag = 1,
            adapter = "com.coloros.phoneclonedownloader.response.ResultStatus#ADAPTER"
    )
    public final ResultStatus resultStatus;

    @WireField(
            tag = 2,
            adapter = "com.coloros.phoneclonedownloader.response.ResultItem#ADAPTER",
            label = com.squareup.wire.WireField.Label.REPEATED
    )
    public final List<ResultItem> items;

    @Override

    public Builder newBuilder() {
        return toBuilder();
    }

    public RsuResponse(ResultStatus resultStatus, List<ResultItem> items, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.resultStatus = resultStatus;
        // Copies the list so that later changes to the caller's or builder's list cannot reach
        // this message.
        this.items = Internal.immutableCopyOf("items", items);
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.resultStatus = resultStatus;
        // A mutable copy, so callers can add or remove items on the builder without touching this
        // instance.
        builder.items = Internal.copyOf("items", items);
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof RsuResponse)) return false;
        RsuResponse o = (RsuResponse) other;
        return unknownFields().equals(o.unknownFields())
                && Internal.equals(resultStatus, o.resultStatus)
                && items.equals(o.items);
    }

    @Override
    public int hashCode() {
        // Cached in the inherited field; it combines the nested status's own hash with the hash of
        // every item.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (resultStatus != null ? resultStatus.hashCode() : 0);
            result = result * 37 + items.hashCode();
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (resultStatus != null)
            builder.append(", resultStatus=").append(resultStatus);
        if (!items.isEmpty())
            builder.append(", items=").append(items);
        // Turns the first ", " into the prefix; an empty list is left out, so a message with no
        // status and no items prints "RSUResponse{}".
        return builder.replace(0, 2, "RSUResponse{")
                .append('}').toString();
    }

    public
    static final class Builder extends com.squareup.wire.Message.Builder<RsuResponse, Builder> {
        public ResultStatus resultStatus;

        public List<ResultItem> items;

        /**
         * Starts with a mutable list because items has no setter; decode and callers add to this
         * public list directly.
         */
        public Builder() {
            items = Internal.newMutableList();
        }

        public Builder setResultStatus(ResultStatus resultStatus) {
            this.resultStatus = resultStatus;
            return this;
        }

        @Override
        public RsuResponse build() {
            return buildResponse();
        }

        public RsuResponse buildResponse() {
            // The constructor copies the builder's list, so the builder can be reused or changed
            // after building.
            return new RsuResponse(resultStatus, items, super.buildUnknownFields());
        }
    }

    private static final class RsuResponseAdapter extends ProtoAdapter<RsuResponse> {
        RsuResponseAdapter() {
            super(FieldEncoding.LENGTH_DELIMITED, RsuResponse.class);
        }

        @Override
        public int encodedSize(RsuResponse value) {
            // The repeated adapter adds a tagged, length-prefixed size for each item, so an empty
            // list contributes 0.
            return (value.resultStatus != null ? ResultStatus.ADAPTER.encodedSizeWithTag(1, value.resultStatus) : 0)
                    + ResultItem.ADAPTER.asRepeated().encodedSizeWithTag(2, value.items)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, RsuResponse value) throws IOException {
            // 为空的字段不会被编码
            if (value.resultStatus != null) ResultStatus.ADAPTER.encodeWithTag(writer, 1, value.resultStatus);
            // Writes each item as its own tag-2 field in list order; an empty list writes nothing.
            ResultItem.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.items);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public RsuResponse decode(ProtoReader reader) throws IOException {
            RsuResponse.Builder builder = new Builder();
            long token = reader.beginMessage();
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: {
                        // Unlike items, a second tag 1 replaces the earlier status instead of
                        // adding to it.
                        builder.setResultStatus(ResultStatus.ADAPTER.decode(reader));
                        break;
                    }
                    case 2: {
                        builder.items.add(ResultItem.ADAPTER.decode(reader));
                        break;
                    }
                    default: {
                        // Unknown tags are kept with their wire encoding, so re-encoding this
                        // response reproduces them.
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                        builder.addUnknownField(tag, fieldEncoding, value);
                    }
                }
            }
            reader.endMessage(token);
            return builder.buildResponse();
        }

        @Override
        public RsuResponse redact(RsuResponse value) {
            Builder builder = value.toBuilder();
            // Redaction works on the builder's copies, so the original message stays unchanged;
            // items are redacted in place within the copied list.
            if (builder.resultStatus != null) builder.resultStatus = ResultStatus.ADAPTER.redact(builder.resultStatus);
            Internal.redactElements(builder.items, ResultItem.ADAPTER);
            builder.clearUnknownFields();
            return builder.buildResponse();
        }
    }
}
