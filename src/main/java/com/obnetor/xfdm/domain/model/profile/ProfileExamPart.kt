package com.obnetor.xfdm.domain.model.profile

enum class ProfileExamPart {
    /**
     * Names the two parts of the profile exam: etiquette and comprehensive.
     */
    Etiquette,
    Comprehensive,
}
