package event

/**
 * The one EventBus message class: posters and subscribers meet on it.
 */
class BusEvent(val type: EventType, val data: Any? = null)
