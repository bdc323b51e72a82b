package ant.adapter;

import androidx.annotation.NonNull;

import com.dsi.ant.channel.c_2;
import com.dsi.ant.channel.d_2;
import com.dsi.ant.message.l_2;
import com.dsi.ant.message.o.i_2;
import com.dsi.ant.message.p.u;

@SuppressWarnings("WeakerAccess")
public class ChannelErrors {

    public static @NonNull
    String describe(@NonNull c_2 e) {
        u error = e.b();
        d_2 response = e.c();
        if (response == d_2.CHANNEL_RESPONSE) {
            i_2 details = e.d();
            l_2 type = (details != null ? details.o() : null);
            return error + " " + response + " " + type;
        } else {
            return error + " " + response;
        }
    }

}
