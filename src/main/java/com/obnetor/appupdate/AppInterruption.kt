package com.obnetor.appupdate

/** 全局阻断界面类型。 */
enum class AppInterruption { PrivacyConsent, BrandStartup, AppUpdate, WhatsNew, HomeAnnouncement, NotificationPermission }
