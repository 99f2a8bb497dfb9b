package com.obnetor.xfdm.data.local.detail;

import kotlin.coroutines.Continuation;

public interface DetailDao {
    Object getDetail(long topicId, Continuation continuation);

    /**
     * Detail is stored as JSON text keyed by topicId, with a long update stamp.
     */
    Object updateDetail(long topicId, String tag, String detailJson, long updatedAt, Continuation continuation);
}
