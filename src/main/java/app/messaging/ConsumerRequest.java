package app.messaging;

import com.evdedex.infra.j_2;
import com.evdedex.infra.a;

public class ConsumerRequest extends a
{

    private final String url;
    private String tag;

    /**
     * Hands url to the superclass before appInstallId. a() returns the same url kept here.
     */
    public ConsumerRequest(String appInstallId, String tag, String url, j_2 callback)
    {
        super(url, appInstallId, callback);
        this.tag = tag;
        this.url = url;
    }

    @Override
    public String a() {
        return url;
    }

    public String getTag()
    {
        return tag;
    }

}
