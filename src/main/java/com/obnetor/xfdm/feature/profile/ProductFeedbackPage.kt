package com.obnetor.xfdm.feature.profile

/** The page the product feedback flow shows. */
enum class ProductFeedbackPage {
    Submit,
    Success,
    List,
    Detail,
}
