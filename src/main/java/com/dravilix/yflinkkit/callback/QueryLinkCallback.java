/*
 * Receives a link query result: whether linking is open, plus the parsed members.
 */
package com.dravilix.yflinkkit.callback;

import com.dravilix.yflinkkit.bean.LinkerMember;

import java.util.List;

public interface QueryLinkCallback extends FailureCallback{
    void onSuccess(boolean onLinking , List<LinkerMember> members);
}
