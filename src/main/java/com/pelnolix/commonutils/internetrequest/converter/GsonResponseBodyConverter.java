/*
 * Reads a response body fully as a string and parses it with a Gson type adapter.
 */
package com.pelnolix.commonutils.internetrequest.converter;

import com.google.gson.TypeAdapter;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final TypeAdapter<T> adapter;

    GsonResponseBodyConverter(TypeAdapter<T> adapter) {
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        try {
            String json = value.string();
            // Only the exact text null short-circuits to a null result; any other body, including
            // empty, goes to the adapter.
            if (json.equals("null")) return null;
            return adapter.fromJson(json);
        } finally {
            // Closes the body even when reading or parsing throws.
            value.close();
        }
    }
}
