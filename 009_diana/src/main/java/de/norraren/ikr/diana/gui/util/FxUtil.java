package de.norraren.ikr.diana.gui.util;

import de.norraren.ikr.diana.gui.manager.DianaGuiManager;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectPropertyBase;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableDoubleValue;
import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableLongValue;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.stage.Screen;
import javafx.util.Callback;
import javafx.util.StringConverter;

public class FxUtil {

	private static final Logger LOG = Logger.getLogger(FxUtil.class.getName());

	/**
	 * Executes the given {@link Runnable} after {@link Platform#isFxApplicationThread()} either directly or scheduled via
	 * {@link Platform#runLater(Runnable)}.
	 *
	 * @param runnable
	 */
	public static void uiRun(Runnable runnable) {
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}

	/**
	 * Executes the given {@link Runnable} after {@link Platform#isFxApplicationThread()} either directly or scheduled via
	 * {@link Platform#runLater(Runnable)} and blocks until execution is finished.
	 *
	 * @param runnable
	 */
	public static void uiRunBlocking(Runnable runnable) throws CancellationException, InterruptedException, ExecutionException {
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			// FutureTask wraps the runnable so that any exception it throws surfaces from get() as
			// an ExecutionException; on the FX thread it propagates directly, unwrapped.
			FutureTask ftask = new FutureTask(runnable, null);
			Platform.runLater(ftask);
			// The calling thread waits here, so it must not hold anything the FX thread needs
			// before it can run the task.
			ftask.get(); // wait for task to finish or fail
		}
	}

	/**
	 * Executes the given {@link Runnable} after {@link Platform#isFxApplicationThread()} either directly or scheduled via
	 * {@link Platform#runLater(Runnable)} and blocks until execution is finished. Exceptions are logged and then ignored
	 *
	 * @param runnable
	 */
	public static void uiRunBlockingWithoutExceptions(Runnable runnable) {
		try {
			uiRunBlocking(runnable);
		}
		catch (InterruptedException | ExecutionException | RuntimeException ex) {
			if (ex instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			LOG.log(Level.WARNING, "an error occured while executing a JavaFX gui task (runnable)", ex);
		}
	}

	/**
	 * Executes the given {@link Callable} after {@link Platform#isFxApplicationThread()} either directly or scheduled via
	 * {@link Platform#runLater(Runnable)} and blocks until execution is finished.
	 *
	 * @param <V>
	 * @param callable
	 * @return
	 * @throws java.lang.Exception
	 */
	public static <V> V uiRunBlocking(Callable<V> callable) throws Exception {
		if (Platform.isFxApplicationThread()) {
			return callable.call();
		}
		FutureTask<V> ftask = new FutureTask(callable);
		Platform.runLater(ftask);
		return ftask.get();
	}

	/**
	 * Executes the given {@link Callable} after {@link Platform#isFxApplicationThread()} either directly or scheduled via
	 * {@link Platform#runLater(Runnable)} and blocks until execution is finished. Returns the given default value in case of an
	 * exception.
	 *
	 * @param <V>
	 * @param callable
	 * @param dflt
	 * @return
	 */
	public static <V> V uiRunBlocking(Callable<V> callable, V dflt) {
		try {
			return uiRunBlocking(callable);
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "an error occured while executing a JavaFX gui task (callable)", ex);
			// Any failure, whether thrown by the callable or by the wait, yields dflt, which may
			// itself be null.
			return dflt;
		}
	}

	/**
	 * Does nothing, without logging, when the factory, manager or root scene is not available yet.
	 */
	public static void setCursor(Cursor cursor) {
		DianaGuiManagerFactory guiManagerFactory = DianaGuiManagerFactory.getInstance();
		if (guiManagerFactory != null) {
			DianaGuiManager guiManager = guiManagerFactory.getGuiManager();
			if (guiManager != null) {
				Scene rootScene = guiManager.getRootScene();
				if (rootScene != null) {
					uiRun(() -> {
						rootScene.setCursor(cursor);
					});
				}
			}

		}
	}

	public static class Syncer<T> implements ChangeListener<T> {

		private final ObservableValue<T> source;
		private final Consumer<T> setter;

		protected Syncer(ObservableValue<T> source, Consumer<T> setter) {
			this.source = Objects.requireNonNull(source, "source must not be null");
			this.setter = Objects.requireNonNull(setter, "setter must not be null");
		}

		public void start() {
			// The listener is added before the initial push, so a change arriving between the two
			// is still delivered.
			source.addListener(this);
			// Pushes the current value at once, so the target matches before the first change
			// event.
			setter.accept(source.getValue());
		}

		public void stop() {
			source.removeListener(this);
		}

		@Override
		public void changed(ObservableValue<? extends T> obsVal, T oldVal, T newVal) {
			setter.accept(newVal);
		}

		/**
		 * Equality by source and setter lets stopSyncValue build a fresh Syncer and still remove
		 * the registered one. It works only if the setter given there equals the one passed to
		 * syncValue.
		 */
		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			} else if (other instanceof Syncer) {
				Syncer<?> that = (Syncer<?>) other;
				return Objects.equals(this.source, that.source) && Objects.equals(this.setter, that.setter);
			}
			return false;
		}

		@Override
		public int hashCode() {
			int hash = 5;
			hash = 79 * hash + Objects.hashCode(this.source);
			hash = 79 * hash + Objects.hashCode(this.setter);
			return hash;
		}

	}

	public static <T> ObservableValue<T> uiObservableValue(ObservableValue<T> source) {
		ObservableValue<T> obsVal = new ReadOnlyObjectPropertyBase<T>() {
			private final InvalidationListener listener = (ov) -> uiRun(() -> this.fireValueChangedEvent());

			{
				// An invalidation listener fires even when nothing has called get(), and
				// notifications are moved onto the FX thread. The value itself is read from source
				// when get() runs, not captured at change time.
				source.addListener(new WeakInvalidationListener(listener));
			}

			@Override
			public T get() {
				return source.getValue();
			}

			@Override
			public Object getBean() {
				return null;
			}

			@Override
			public String getName() {
				return "";
			}
		};
		return obsVal;
	}

	/**
	 * Binds a property to an observable value in the UI thread.
	 *
	 * @param <T>
	 * @param property the property to be bound
	 * @param obsVal the observable value
	 */
	public static <T> void uiBind(Property<T> property, ObservableValue<T> obsVal) {
		// Off the FX thread this returns before the binding exists.
		uiRun(() -> {
			property.bind(uiObservableValue(obsVal));
		});
	}

	/**
	 * Unbinds a property in the UI thread
	 *
	 * @param property the property to be unbound
	 */
	public static void uiUnbind(Property property) {
		uiRun(() -> {
			property.unbind();
		});
	}

	/**
	 * Continuously passes the value of an Observable to a setter function.
	 *
	 * @param source Observable to synchronize to
	 * @param setter Setter to synchronize continuously
	 * @return the Syncer instance
	 */
	public static <T> Syncer<T> syncValue(ObservableValue<T> source, Consumer<T> setter) {
		Syncer<T> syncer = new Syncer(source, setter);
		syncer.start();
		return syncer;
	}

	/**
	 * Stops the syncronization between an ObservableValue and a setter function.
	 *
	 * @param <T>
	 * @param source Observable to synchronize to
	 * @param setter Setter to synchronize continuously
	 */
	public static <T> void stopSyncValue(ObservableValue<T> source, Consumer<T> setter) {
		Syncer<T> syncer = new Syncer(source, setter);
		syncer.stop();
	}

	/**
	 * Create an ObservableList that is bidirectionally bound to a source List.
	 *
	 * @param <T>
	 * @param source the List to bind to
	 * @param extractor an extractor defining the Observables for each contained element.
	 * @return the ObservableList
	 */
	public static <T> ObservableList<T> observableList(ObservableList<T> source, Callback<T, Observable[]> extractor) {
		ObservableList<T> obsList = FXCollections.observableArrayList(extractor);
		// Edits made to either list are mirrored into the other; the extractor also makes obsList
		// report changes inside elements.
		Bindings.bindContentBidirectional(source, obsList);
		return obsList;
	}

	/**
	 * Create a FilteredList that is bidirectionally bound to a source List.
	 *
	 * @param <T>
	 * @param source the List to bind to
	 * @param extractor an extractor defining the Observables for each contained element.
	 * @param predicate the filter for the bound list
	 * @return the new FilteredList instance
	 */
	public static <T> FilteredList<T> filteredList(ObservableList<T> source, Callback<T, Observable[]> extractor, Predicate<? super T> predicate) {
		return new FilteredList<>(observableList(source, extractor), predicate);
	}

	/**
	 * Create a FilteredList that is bidirectionally bound to a source List.
	 *
	 * @param <T>
	 * @param source the List to bind to
	 * @param extractor an extractor defining the Observables for each contained element.
	 * @return the new FilteredList instance
	 */
	public static <T> FilteredList<T> filteredList(ObservableList<T> source, Callback<T, Observable[]> extractor) {
		return new FilteredList<>(observableList(source, extractor));
	}

	/**
	 * Bidirectionally binds a chain of properties together.
	 *
	 * @param <T>
	 * @param properties indefinite chain of properties
	 */
	@SafeVarargs
	public static <T> void bindBidirectional(Property<T>... properties) {
		// Every property is bound to properties[0], not chained to its neighbour. Each call copies
		// properties[i]'s value into properties[0] and the ones already bound, so the last
		// property's value ends up in all. Fewer than two properties bind nothing.
		for (int i = 1; i < properties.length; i++) {
			properties[0].bindBidirectional(properties[i]);
		}
	}

	public static final Screen findLargestScreen() {
		Screen largest = null;
		for (Screen screen : Screen.getScreens()) {
			// Compares the visible areas without task bars. On a tie the first screen wins, e.g.
			// two 1920x1040 screens keep the first. Returns null only when no screen is reported.
			if (largest == null || (screen.getVisualBounds().getWidth() * screen.getVisualBounds().getHeight() > largest.getVisualBounds().getWidth() * largest.getVisualBounds().getHeight())) {
				largest = screen;
			}
		}
		return largest;
	}

	public static BooleanBinding isFinite(ObservableDoubleValue obsDouble) {
		return Bindings.createBooleanBinding(() -> {
			return Double.isFinite(obsDouble.get());
		}, obsDouble);
	}

	public static BooleanBinding isFinitePositive(ObservableDoubleValue obsDouble) {
		return Bindings.createBooleanBinding(() -> {
			double value = obsDouble.get();
			return (Double.isFinite(value) && value > 0);
		}, obsDouble);
	}

	public static BooleanBinding isPositive(ObservableIntegerValue obsInteger) {
		return Bindings.createBooleanBinding(() -> {
			return (obsInteger.get() > 0);
		}, obsInteger);
	}

	public static BooleanBinding isPositive(ObservableLongValue obsLong) {
		return Bindings.createBooleanBinding(() -> {
			return (obsLong.get() > 0);
		}, obsLong);
	}

	public static BooleanBinding isNonEmpty(ObservableStringValue obsString) {
		return Bindings.createBooleanBinding(() -> {
			String value = obsString.get();
			return (value != null) && !value.isEmpty();
		}, obsString);
	}

	public static StringBinding finiteString(ObservableDoubleValue obsDouble, String format) {
		return Bindings.createStringBinding(() -> {
			double value = obsDouble.get();
			// NaN and infinities show as "---". String.format uses the default locale, so 3.14159
			// with "%.2f" gives "3.14" or "3,14" depending on it.
			return Double.isFinite(value) ? String.format(format, value) : "---";
		}, obsDouble);
	}

	public static StringBinding finiteString(ObservableDoubleValue obsDouble, int precision) {
		return finiteString(obsDouble, "%." + precision + "f");
	}

	public static StringBinding finiteString(ObservableDoubleValue obsDouble) {
		return finiteString(obsDouble, 2);
	}

	public static StringBinding nonNegativeString(ObservableIntegerValue obsInteger, int add) {
		return Bindings.createStringBinding(() -> {
			int value = obsInteger.get();
			// The check runs before add, so -1 with add 1 still shows "---" while 0 with add 1
			// shows "1".
			return (value >= 0) ? String.valueOf(value + add) : "---";
		}, obsInteger);
	}

	public static StringBinding nonNegativeString(ObservableIntegerValue obsInteger) {
		return nonNegativeString(obsInteger, 0);
	}

	public static StringBinding boolString(ObservableValue<Boolean> obsBoolean, String trueString, String falseString, String nullString) {
		return Bindings.createStringBinding(() -> {
			Boolean value = obsBoolean.getValue();
			return (value != null) ? (value ? trueString : falseString) : nullString;
		}, obsBoolean);
	}

	public static StringBinding boolString(ObservableValue<Boolean> obsBoolean, String trueString, String falseString) {
		return boolString(obsBoolean, trueString, falseString, "---");
	}

	public static StringBinding yesNoString(ObservableValue<Boolean> obsBoolean) {
		return boolString(obsBoolean, "ja", "nein");
	}

	public static <T> StringBinding nonNullString(ObservableValue<T> obsObject, Function<T, String> extractor, String nullString) {
		return Bindings.createStringBinding(() -> {
			T value = obsObject.getValue();
			// Without an extractor the value's toString() is used.
			return (value != null) ? ((extractor != null ? extractor.apply(value) : value.toString())) : nullString;
		}, obsObject);
	}

	public static StringBinding nonNullString(ObservableValue<?> obsObject, String nullString) {
		return nonNullString(obsObject, null, nullString);
	}

	public static <T> StringBinding nonNullString(ObservableValue<T> obsObject, Function<T, String> extractor) {
		return nonNullString(obsObject, extractor, "---");
	}

	public static StringBinding nonNullString(ObservableValue<?> obsObject) {
		return nonNullString(obsObject, null, "---");
	}

	public static void bindDoubleField(TextField field, DoubleProperty property) {
		bindDoubleField(field, property, 0.0d);
	}

	public static void bindDoubleField(TextField field, DoubleProperty property, double defaultValue) {
		// The property's current value is read before binding it, since the bound property only
		// follows the formatter afterwards and cannot be set directly.
		TextFormatter<Double> formatter = initDoubleField(field, property.get(), defaultValue);
		property.bind(formatter.valueProperty());
	}

	public static TextFormatter<Double> initDoubleField(TextField field) {
		return initDoubleField(field, Double.NaN);
	}

	public static TextFormatter<Double> initDoubleField(TextField field, double initValue) {
		return initDoubleField(field, initValue, 0.0d);
	}

	public static TextFormatter<Double> initDoubleField(TextField field, double initValue, double defaultValue) {
		TextFormatter<Double> formatter = new TextFormatter<>(new StringConverter<Double>() {
			// German format: "," is the decimal separator and "." groups thousands, so "1.234,5"
			// parses to 1234.5. parse accepts a leading number and ignores the rest, e.g. "12abc"
			// gives 12. Formatting shows at most three fraction digits, 1.23456 as "1,235".
			private final NumberFormat nf = NumberFormat.getInstance(Locale.GERMAN);
			@Override public String toString(Double value) { return nf.format(value); }
			@Override public Double fromString(String string) {
				try {
					return nf.parse(string).doubleValue();
				} catch (ParseException ex) {
					throw new RuntimeException(ex);
				}
			}
		}, defaultValue);
		field.setTextFormatter(formatter);
		// A non-finite initValue such as the NaN from the one-argument overload leaves the
		// formatter at defaultValue.
		if (Double.isFinite(initValue)) {
			formatter.setValue(initValue);
		}
		return formatter;
	}

	public static void bindIntegerField(TextField field, IntegerProperty iprop) {
		bindIntegerField(field, iprop, 0);
	}

	public static void bindIntegerField(TextField field, IntegerProperty iprop, int defaultValue) {
		TextFormatter<Integer> formatter = initIntegerField(field, iprop.get(), defaultValue);
		iprop.bind(formatter.valueProperty());
	}

	public static TextFormatter<Integer> initIntegerField(TextField field) {
		return initIntegerField(field, 0);
	}

	public static TextFormatter<Integer> initIntegerField(TextField field, int initValue) {
		return initIntegerField(field, initValue, 0);
	}

	public static TextFormatter<Integer> initIntegerField(TextField field, int initValue, int defaultValue) {
		TextFormatter<Integer> formatter = new TextFormatter<>(new StringConverter<Integer>() {
			private final NumberFormat nf = NumberFormat.getInstance(Locale.GERMAN);
			@Override public String toString(Integer value) { return nf.format(value); }
			@Override public Integer fromString(String string) {
				try {
					// intValue() truncates, so "3,7" becomes 3.
					return nf.parse(string).intValue();
				} catch (ParseException ex) {
					throw new RuntimeException(ex);
				}
			}
		}, defaultValue);
		field.setTextFormatter(formatter);
		// Unlike the double variant, initValue is always applied, so defaultValue is shown only
		// until this line.
		formatter.setValue(initValue);
		return formatter;
	}
}
