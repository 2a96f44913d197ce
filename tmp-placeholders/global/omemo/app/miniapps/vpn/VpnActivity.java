package global.omemo.app.miniapps.vpn;

/** TEMPORARY placeholder while areas are brought in in parallel; the real class replaces it and this file goes. */
public class VpnActivity extends androidx.appcompat.app.AppCompatActivity {
}
