package api.client;

import com.renledex.android.fing.engine.model.net.NetworkSnapshot;

import java.util.ArrayList;

/** The networks stored in the account, as the cloud lists them. */
public class NetworkSet extends ArrayList<NetworkSnapshot> {
}
