/*
 * A Wire message for one offered package: the version code and name as strings, the size as a
 * 64-bit integer, a download URL and an MD5 string. decode fills a Builder tag by tag, and build
 * freezes the values into an item. encodedSize and encode walk the same five tags in order and
 * skip null fields. newBuilder copies everything into a fresh Builder, unknown fields included,
 * which is the only way to derive a changed item.
 */
package com.coloros.phoneclonedownloader.response;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;

import java.io.IOException;

import okio.ByteString;

/**
 * One package that the fallback update service offers. Unknown fields are kept, as in
 * ResultStatus.
 */
public final class ResultItem extends Message<ResultItem, ResultItem.Builder> {

    /**
     * This single adapter instance is passed to the base Message and used to decode items.
     */
    public static final ProtoAdapter<ResultItem> ADAPTER = new ResultItemAdapter();

    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String versionCode;

    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String versionName;

    /**
     * The size is boxed so that an absent value stays null rather than 0; unboxing it without a
     * null check throws.
     */
    @WireField(
            tag = 3,
            adapter = "com.squareup.wire.ProtoAdapter#INT64"
    )
    public final Long size;

    @WireField(
            tag = 4,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String url;

    /**
     * The MD5 string is held exactly as received; this class never compares it with any file.
     */
    @WireField(
            tag = 5,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String md5;

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.versionCode = versionCode;
        builder.versionName = versionName;
        builder.size = size;
        builder.url = url;
        builder.md5 = md5;
        // Carrying the unknown fields over keeps them when the item is re-encoded.
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    public ResultItem(String versionCode, String versionName, Long size, String url, String md5,
            ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.size = size;
        this.url = url;
        this.md5 = md5;
    }

    @Override
    public String toString() {
        return "ResultItem{versionCode=" + versionCode + ", versionName=" + versionName
                + ", size=" + size + ", url=" + url + ", md5=" + md5 + '}';
    }

    /**
     * Mutable and unchecked: build accepts any combination of nulls, and a null field is simply
     * not encoded.
     */
    public static final class Builder extends Message.Builder<ResultItem, Builder> {
        public String versionCode;
        public String versionName;
        public Long size;
        public String url;
        public String md5;

        @Override
        public ResultItem build() {
            return new ResultItem(versionCode, versionName, size, url, md5, super.buildUnknownFields());
        }
    }

    private static final class ResultItemAdapter extends ProtoAdapter<ResultItem> {
        ResultItemAdapter() {
            super(FieldEncoding.LENGTH_DELIMITED, ResultItem.class);
        }

        @Override
        public int encodedSize(ResultItem value) {
            // This must agree with encode byte for byte. INT64 is a plain varint, so a size of
            // 524288 costs a 1-byte tag plus 3 bytes, while a negative size would take 10 bytes.
            return (value.versionCode != null ? ProtoAdapter.STRING.encodedSizeWithTag(1, value.versionCode) : 0)
                    + (value.versionName != null ? ProtoAdapter.STRING.encodedSizeWithTag(2, value.versionName) : 0)
                    + (value.size != null ? ProtoAdapter.INT64.encodedSizeWithTag(3, value.size) : 0)
                    + (value.url != null ? ProtoAdapter.STRING.encodedSizeWithTag(4, value.url) : 0)
                    + (value.md5 != null ? ProtoAdapter.STRING.encodedSizeWithTag(5, value.md5) : 0)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, ResultItem value) throws IOException {
            if (value.versionCode != null) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.versionCode);
            if (value.versionName != null) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.versionName);
            if (value.size != null) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.size);
            if (value.url != null) ProtoAdapter.STRING.encodeWithTag(writer, 4, value.url);
            if (value.md5 != null) ProtoAdapter.STRING.encodeWithTag(writer, 5, value.md5);
            // The unknown fields go last, already encoded, so they pass through unchanged.
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public ResultItem decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            // The same token must reach endMessage so that the reader returns to the enclosing
            // message's bounds.
            long token = reader.beginMessage();
            // -1 ends the loop at this message's end. A repeated tag overwrites the earlier value.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1: builder.versionCode = ProtoAdapter.STRING.decode(reader); break;
                    case 2: builder.versionName = ProtoAdapter.STRING.decode(reader); break;
                    case 3: builder.size = ProtoAdapter.INT64.decode(reader); break;
                    case 4: builder.url = ProtoAdapter.STRING.decode(reader); break;
                    case 5: builder.md5 = ProtoAdapter.STRING.decode(reader); break;
                    default: {
                        // An unknown tag is skipped over by its wire encoding and stored, so
                        // nothing it carried is lost on re-encode.
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                        builder.addUnknownField(tag, fieldEncoding, value);
                    }
                }
            }
            reader.endMessage(token);
            return builder.build();
        }
    }
}
