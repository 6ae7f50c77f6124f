package ru.seltevo.bgbilling.kernel.script.server.dev;

import java.sql.Connection;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Основа динамического скрипта, вызываемого из XSL-шаблона через DynCodeExecuter. Скрипт - public
 * класс с конструктором без параметров. Кроме execute шаблон может вызвать по имени любой public
 * метод, объявленный в самом классе скрипта: числа из XSLT приходят как Double, параметры типов
 * Integer, Double и String получают преобразованные значения.
 */
public abstract class DynCodeXslt
{
	/**
	 * Вызов из шаблона с именем метода execute.
	 * @param setup настройки сервера
	 * @param con соединение из пула, закрывается после возврата: не сохранять
	 * @param args параметры из шаблона
	 * @return результат для шаблона
	 */
	public abstract Object execute(Setup setup, Connection con, Object[] args)
		throws Exception;
}
