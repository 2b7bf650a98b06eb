package us.mivavan.chat.elements

// The served roundedimageview (com.makeramen 2.3.0) under the app's names; layouts name
// com.makeramen.roundedimageview.RoundedImageView, the class that exists at run time.
typealias RoundedImageView = com.makeramen.roundedimageview.RoundedImageView

typealias RoundedTransformationBuilder = com.makeramen.roundedimageview.RoundedTransformationBuilder
