package com.obnetor.xfdm.core.ui.component;

// 保存 XfdmErrorDiagnosticsViewModel 的类名
public abstract class ErrorDiagnosticsViewModelRef {

   // ViewModel的完全限定类名
   public static String viewModelClassName = "com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnosticsViewModel";
}
