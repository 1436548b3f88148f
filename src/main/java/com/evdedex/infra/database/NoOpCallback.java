/*
 * A ResponseCallback for Void results that declares no methods of its own, relying only on what
 * ResponseCallback provides.
 */
package com.evdedex.infra.database;

import com.evdedex.infra.ResponseCallback;

class NoOpCallback implements ResponseCallback<Void, Exception> {
}
