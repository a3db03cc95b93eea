/*
 * Carries a contact's text fields across an Android Parcel, for example through an AIDL call.
 * writeToParcel writes seven strings in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order. Fields outside those seven are not written, so on
 * the receiving side they keep their initial values ("" or 0).
 */
package com.cmcc.eas.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthnContactInfoNew  implements Parcelable {


    public String name="";

    public String uid="";

    public String tele="";

    public String pinyin="";

    public String organization_path="";

    public String organizationName="";

    public String imag="";

    public String imacct="";

    public String email="";

    public String position="";


    public String shortnum="";

    public int weight=0;

    public String lookupKey="";

    public int actionType;

    public int lookupType;

    public static final Parcelable.Creator<AuthnContactInfoNew> CREATOR = new Creator<AuthnContactInfoNew>() {
        @Override
        public AuthnContactInfoNew[] newArray(int size) {
            return new AuthnContactInfoNew[size];
        }

        @Override
        public AuthnContactInfoNew createFromParcel(Parcel source) {
            return new AuthnContactInfoNew(source);
        }
    };


    public AuthnContactInfoNew(){

    }
    /**
     * Must read exactly the sequence writeToParcel writes (name, uid, organization_path, email,
     * position, imag, imacct). Swapping two reads would silently swap the two values.
     */
    public AuthnContactInfoNew(Parcel pl){
        this.name = pl.readString();
        this.uid = pl.readString();
        this.organization_path = pl.readString();
        this.email = pl.readString();
        this.position = pl.readString();
        this.imag = pl.readString();
        this.imacct = pl.readString();

    }


    @Override
    public String toString() {
        // Shows only the seven parcelled fields.
        return "ContactInfo [name=" + name + ", uid=" + uid +
                ",organization_path=" + organization_path +
                ", imag=" + imag + ", email=" + email +
                ", imacct=" + imacct + ", position=" + position + "]";
    }


    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.uid);
        dest.writeString(this.organization_path);
        dest.writeString(this.email);
        dest.writeString(this.position);
        dest.writeString(this.imag);
        dest.writeString(this.imacct);
    }

}
