package com.cmcc.eas.aidl;

parcelable AuthnContactInfoNew;
