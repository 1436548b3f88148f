package app.messaging;

import com.evdedex.infra.InitRequestCallback;
import com.evdedex.infra.InitRequest;

public class ConsumerRequest extends InitRequest
{

    private final String url;
    private String tag;

    /**
     * Hands url to the superclass before appInstallId. getUrl() returns the same url kept here.
     */
    public ConsumerRequest(String appInstallId, String tag, String url, InitRequestCallback callback)
    {
        super(url, appInstallId, callback);
        this.tag = tag;
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public String getTag()
    {
        return tag;
    }

}
