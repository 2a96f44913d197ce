/*
 * Gives the account editing layout's code typed, final references to its views, one field per
 * view, so no lookup by id is needed after construction. A concrete subclass finds the views and
 * calls the constructor once. The constructor copies each argument into its field and tells
 * ViewDataBinding there are no observable fields. Nothing is reassigned later, so the fields are
 * fixed for the binding's lifetime. The @NonNull marks are annotations only; the constructor
 * stores whatever it receives.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import eu.pelnemex.conversations.ui.widget.BrandAvatarImageView;
import eu.pelnemex.conversations.ui.widget.TextInputEditText;

public abstract class ActivityEditAccountBinding extends ViewDataBinding {
  /**
   * A Material auto-complete field, so a suggestion adapter can be attached to it without a cast.
   */
  @NonNull
  public final MaterialAutoCompleteTextView accountJid;

  @NonNull
  public final TextInputLayout accountJidLayout;

  /**
   * Typed as the project's TextInputEditText from ui.widget, not the Material class of the same
   * simple name that the magic-create binding uses.
   */
  @NonNull
  public final TextInputEditText accountPassword;

  @NonNull
  public final TextInputLayout accountPasswordLayout;

  @NonNull
  public final CheckBox accountRegisterNew;

  @NonNull
  public final ImageButton actionDeletePgp;

  @NonNull
  public final ImageButton actionEditYourName;

  /**
   * A project image view subclass, so its own methods are callable on this field without a cast.
   */
  @NonNull
  public final BrandAvatarImageView avater;

  @NonNull
  public final TextView axolotlFingerprint;

  @NonNull
  public final RelativeLayout axolotlFingerprintBox;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button clearDevices;

  /**
   * A plain EditText, unlike the Material and project text fields above, so only platform EditText
   * methods are available without a cast.
   */
  @NonNull
  public final EditText hostname;

  @NonNull
  public final TextInputLayout hostnameLayout;

  @NonNull
  public final TextView loginMechanism;

  @NonNull
  public final LinearLayout namePort;

  @NonNull
  public final MaterialCardView osOptimization;

  @NonNull
  public final TextView osOptimizationBody;

  @NonNull
  public final Button osOptimizationDisable;

  @NonNull
  public final TextView osOptimizationHeadline;

  @NonNull
  public final LinearLayout otherDeviceKeys;

  @NonNull
  public final MaterialCardView otherDeviceKeysCard;

  @NonNull
  public final TextView ownFingerprintDesc;

  @NonNull
  public final TextView pgpFingerprint;

  @NonNull
  public final RelativeLayout pgpFingerprintBox;

  @NonNull
  public final TextView pgpFingerprintDesc;

  /**
   * Also a plain EditText, like hostname.
   */
  @NonNull
  public final EditText port;

  @NonNull
  public final TextInputLayout portLayout;

  /**
   * A TableRow, so it sits inside a TableLayout parent in the layout.
   */
  @NonNull
  public final TableRow pushRow;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final Button scanButton;

  @NonNull
  public final TextView serverInfoBind2;

  @NonNull
  public final TextView serverInfoBlocking;

  @NonNull
  public final TextView serverInfoCarbons;

  @NonNull
  public final TextView serverInfoCsi;

  @NonNull
  public final TextView serverInfoExternalService;

  @NonNull
  public final TextView serverInfoHttpUpload;

  /**
   * A TableLayout rather than a TextView like its serverInfo neighbours, so it has no setText.
   */
  @NonNull
  public final TableLayout serverInfoLoginMechanism;

  @NonNull
  public final TextView serverInfoMam;

  /**
   * Another TableLayout among the TextView serverInfo fields.
   */
  @NonNull
  public final TableLayout serverInfoMore;

  @NonNull
  public final TextView serverInfoPep;

  @NonNull
  public final TextView serverInfoRosterVersion;

  @NonNull
  public final TextView serverInfoSasl2;

  @NonNull
  public final TextView serverInfoSm;

  /**
   * One of four MaterialCardView fields, along with osOptimization, otherDeviceKeysCard and stats.
   */
  @NonNull
  public final MaterialCardView serviceOutage;

  @NonNull
  public final TextView sessionEst;

  @NonNull
  public final ImageButton showQrCodeButton;

  @NonNull
  public final TextView stanzaRxTx;

  @NonNull
  public final TextView stanzaRxTxLabel;

  @NonNull
  public final MaterialCardView stats;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearLayout unverifiedWarning;

  @NonNull
  public final TextView yourName;

  // unusedInfo and unusedInfo1..3 are accepted but not kept as fields
  public ActivityEditAccountBinding(DataBindingComponent _bindingComponent, View _root,
      MaterialAutoCompleteTextView accountJid,
      TextInputLayout accountJidLayout, TextInputEditText accountPassword,
      TextInputLayout accountPasswordLayout, CheckBox accountRegisterNew,
      ImageButton actionDeletePgp, ImageButton actionEditYourName, BrandAvatarImageView avater,
      TextView axolotlFingerprint, RelativeLayout axolotlFingerprintBox, Button cancelButton,
      Button clearDevices, EditText hostname, TextInputLayout hostnameLayout,
      TextView loginMechanism, LinearLayout namePort, MaterialCardView osOptimization,
      TextView osOptimizationBody, Button osOptimizationDisable, TextView osOptimizationHeadline,
      LinearLayout otherDeviceKeys, MaterialCardView otherDeviceKeysCard,
      TextView ownFingerprintDesc, TextView pgpFingerprint, RelativeLayout pgpFingerprintBox,
      TextView pgpFingerprintDesc, EditText port, TextInputLayout portLayout, TableRow pushRow,
      Button saveButton, Button scanButton, TextView serverInfoBind2, TextView serverInfoBlocking,
      TextView serverInfoCarbons, TextView serverInfoCsi, TextView serverInfoExternalService,
      TextView serverInfoHttpUpload, TableLayout serverInfoLoginMechanism,
      TextView serverInfoMam, TableLayout serverInfoMore, TextView serverInfoPep,
      TextView unusedInfo,
      TextView serverInfoRosterVersion, TextView serverInfoSasl2, TextView serverInfoSm,
      MaterialCardView serviceOutage, TextView sessionEst, ImageButton showQrCodeButton,
      TextView unusedInfo1, TextView unusedInfo2, TextView unusedInfo3,
      TextView stanzaRxTx, TextView stanzaRxTxLabel, MaterialCardView stats,
      MaterialToolbar toolbar, LinearLayout unverifiedWarning, TextView yourName) {
    // The 57 view parameters are positional and 53 of them are stored. A subclass must pass every
    // view in exactly this order, including the four that are not kept; a shift by one would put a
    // view in the wrong field or fail the subclass's cast.
    super(_bindingComponent, _root, 0);
    this.accountJid = accountJid;
    this.accountJidLayout = accountJidLayout;
    this.accountPassword = accountPassword;
    this.accountPasswordLayout = accountPasswordLayout;
    this.accountRegisterNew = accountRegisterNew;
    this.actionDeletePgp = actionDeletePgp;
    this.actionEditYourName = actionEditYourName;
    this.avater = avater;
    this.axolotlFingerprint = axolotlFingerprint;
    this.axolotlFingerprintBox = axolotlFingerprintBox;
    this.cancelButton = cancelButton;
    this.clearDevices = clearDevices;
    this.hostname = hostname;
    this.hostnameLayout = hostnameLayout;
    this.loginMechanism = loginMechanism;
    this.namePort = namePort;
    this.osOptimization = osOptimization;
    this.osOptimizationBody = osOptimizationBody;
    this.osOptimizationDisable = osOptimizationDisable;
    this.osOptimizationHeadline = osOptimizationHeadline;
    this.otherDeviceKeys = otherDeviceKeys;
    this.otherDeviceKeysCard = otherDeviceKeysCard;
    this.ownFingerprintDesc = ownFingerprintDesc;
    this.pgpFingerprint = pgpFingerprint;
    this.pgpFingerprintBox = pgpFingerprintBox;
    this.pgpFingerprintDesc = pgpFingerprintDesc;
    this.port = port;
    this.portLayout = portLayout;
    this.pushRow = pushRow;
    this.saveButton = saveButton;
    this.scanButton = scanButton;
    this.serverInfoBind2 = serverInfoBind2;
    this.serverInfoBlocking = serverInfoBlocking;
    this.serverInfoCarbons = serverInfoCarbons;
    this.serverInfoCsi = serverInfoCsi;
    this.serverInfoExternalService = serverInfoExternalService;
    this.serverInfoHttpUpload = serverInfoHttpUpload;
    this.serverInfoLoginMechanism = serverInfoLoginMechanism;
    this.serverInfoMam = serverInfoMam;
    this.serverInfoMore = serverInfoMore;
    this.serverInfoPep = serverInfoPep;
    this.serverInfoRosterVersion = serverInfoRosterVersion;
    this.serverInfoSasl2 = serverInfoSasl2;
    this.serverInfoSm = serverInfoSm;
    this.serviceOutage = serviceOutage;
    this.sessionEst = sessionEst;
    this.showQrCodeButton = showQrCodeButton;
    this.stanzaRxTx = stanzaRxTx;
    this.stanzaRxTxLabel = stanzaRxTxLabel;
    this.stats = stats;
    this.toolbar = toolbar;
    this.unverifiedWarning = unverifiedWarning;
    this.yourName = yourName;
  }
}
