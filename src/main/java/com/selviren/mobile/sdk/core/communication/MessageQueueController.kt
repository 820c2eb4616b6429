/*
 * Routes messages by name. A message with a receiver goes only to the target registered under that
 * name; one with an empty receiver goes to every registered target except the sender, compared by
 * identity. A message that matches no target is queued with its sender. On each registration, the
 * queued messages that match the new target are delivered in the order they were sent and leave
 * the queue, so later targets never see them.
 */
package com.selviren.mobile.sdk.core.communication

/**
 * Delivers messages between registered targets. A message that finds no target waits and is
 * delivered when a target it is meant for registers.
 */
internal class MessageQueueController {

    private val targets = linkedMapOf<String, MessageTarget>()

    private val waiting = mutableListOf<Pair<WebViewMessage, MessageTarget?>>()

    fun registerTarget(target: MessageTarget, name: String) {
        // Registering a name again replaces the target held for it.
        targets[name] = target
        val delivered = waiting.filter { (message, from) -> isMeantFor(message, name, target, from) }
        waiting.removeAll(delivered)
        delivered.forEach { (message, _) -> target.handleReceivedMessage(message) }
    }

    fun isComponentRegistered(name: String): Boolean = targets.containsKey(name)

    fun sendMessage(message: WebViewMessage, from: MessageTarget?) {
        val receivers = targets.filter { (name, target) -> isMeantFor(message, name, target, from) }.values
        if (receivers.isEmpty()) {
            // Queuing happens only when there are no receivers at all; a message delivered to one
            // target is not kept for later ones.
            waiting.add(message to from)
        }
        receivers.forEach { it.handleReceivedMessage(message) }
    }

    private fun isMeantFor(message: WebViewMessage, name: String, target: MessageTarget, from: MessageTarget?) =
        if (message.receiver.isEmpty()) target !== from else message.receiver == name
}
