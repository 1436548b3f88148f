package com.evdedex.infra.auth;

import static org.junit.Assert.assertEquals;

import com.evdedex.infra.ResponseCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CsdsRequestTest {
    @Test
    public void listsTheBrandsServices() throws Exception {
        BackendServer server = BackendServer.shared();
        CompletableFuture<HashMap<String, String>> result = new CompletableFuture<>();
        new CsdsRequest(server.getHost(), "YOUR_BRAND_ID", Collections.emptyList(), new ResponseCallback<HashMap<String, String>, Exception>() {
            @Override
            public void onSuccess(HashMap<String, String> map) {
                result.complete(map);
            }

            @Override
            public void onError(Exception error) {
                result.completeExceptionally(error);
            }
        }).execute();
        assertEquals(server.getHost(), result.get(10, TimeUnit.SECONDS).get("idp"));
    }
}
