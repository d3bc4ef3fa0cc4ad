/*
 * Receives the action that a my page section asks for when clicked.
 */
package com.zendelix.showcase.community.mypage

fun interface MyPageActionListener {
    fun onAction(action: MyPageAction)
}
