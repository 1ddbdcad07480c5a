package com.drabelix.reader.internal.activity;

/**
 * 邀请好友 (from the me tab): the friends the user invited and the coins given for them
 * (InvitationRecordActivity).
 */
public class InvitingFriendsActivity extends InvitationRecordActivity {
}
