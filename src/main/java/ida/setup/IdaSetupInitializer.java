/*
 * Sets the language and UI look for setup in three steps. staticInitApplicationInfoObject runs
 * first with the JVM locale. readConfigs then checks the general and view property groups and
 * switches to the configured language. initFromConfigs applies the configured font and the default
 * look and feel. The flags record which steps ran, and IdaSetup checks configRead to avoid a
 * second read.
 */
package ida.setup;

import ida.base.Env;
import ida.base.StaticContext;
import ida.base.gui.basement.UMH;
import ida.config.PropertyKeyVerification;
import ida.config.general.VRCKeys;
import ida.config.general.VariousConfig;
import ida.config.view.VCKeys;
import ida.config.view.ViewConfig;
import ida.core.ApplicationServices;
import ida.core.ConfigFolderInfo;
import ida.gui.laf.LookAndFeelService;
import ida.properties.PropertyGroupDefinition;

import java.awt.Font;
import java.util.Locale;

import javax.swing.plaf.FontUIResource;

import org.apache.log4j.Logger;

import tf.base.ApplicationInfoObject;
import tf.base.LanguageResources;
import tf.base.Trans;

public class IdaSetupInitializer {
	private static final Logger log = Logger.getLogger(IdaSetupInitializer.class);

	public static final Trans ERROR_WHEN_LOADING_CONFIG_FILE = new Trans("ERROR_WHEN_LOADING_CONFIG_FILE", "Fehler beim Laden einer Konfigurationsdatei");

	private boolean configRead = false;
	private boolean initializedFromConfigs = false;


	/**
	 * Only Germany, UK and US are reduced to the bare language, for example en_US to en; locales
	 * such as de_AT stay unchanged. Language resources are only read when the static flag is set
	 * and this is not a test run.
	 */
	public void staticInitApplicationInfoObject(){
		ApplicationInfoObject aio = ApplicationInfoObject.getInstance();
		Locale def = Locale.getDefault();
		if (def.equals(Locale.GERMANY)) {
			def = Locale.GERMAN;
		}
		if (def.equals(Locale.UK) || def.equals(Locale.US)) {
			def = Locale.ENGLISH;
		}
		VRCKeys.LANGUAGE.setDefaultValue(def);
		aio.setDefaultLanguage(def);
		aio.setCurrentLanguage(def);
		aio.setLogLanguage(LanguageResources.logLanguage);
		aio.setReadLanguageResources(StaticContext.READ_LANGUAGE_RESOURCES && !Env.TEST_RUN);

		aio.setDefaultClass(IdaSetup.class);
	}

	/**
	 * Any failure in checking or switching language is logged and shown as a warning, never
	 * rethrown; configRead is set even after a failure, so IdaSetup does not retry.
	 */
	public void readConfigs() {
		try {
			log.info("verify general settings");
			PropertyKeyVerification.verifyKeyGroup(new PropertyGroupDefinition[]{VariousConfig.getInstance().getDefinition()});
			ApplicationInfoObject aio = ApplicationInfoObject.getInstance();
			Locale currentLanguage = (Locale) VariousConfig.get(VRCKeys.LANGUAGE);
			log.info("Setting language to " + currentLanguage.toString());
			aio.setCurrentLanguage(currentLanguage);
			LanguageResources.ensureCurrentLangRead();

			log.info("load other settings");
			PropertyKeyVerification.verifyKeyGroup(new PropertyGroupDefinition[]{ViewConfig.getInstance().getDefinition()});
		} catch (Exception e) {
			log.warn(ERROR_WHEN_LOADING_CONFIG_FILE.getTranslationLog(), e);
			UMH.warn(ERROR_WHEN_LOADING_CONFIG_FILE.getTranslation(), e);
		}

		configRead = true;
	}

	public void initFromConfigs() {
		// The font is rebuilt as a FontUIResource from the configured family, style and size;
		// without a configured font the UI font is unchanged. The look-and-feel step reads
		// IdaSetup's resource paths, so it needs them created first.
		Font f = (Font) ViewConfig.get(VCKeys.GENERAL_FONT);
		if (f != null) {
			ApplicationServices.setUIFont(new FontUIResource(f.getFamily(), f.getStyle(), f.getSize()));
		}
		// uses the default look and feel with the new standard config folder
		LookAndFeelService.updateLookAndFeel((String)VCKeys.LOOK_AND_FEEL.getDefaultValue(), 
				new ConfigFolderInfo(IdaSetup.getInstance().getSetupResourcePaths().getNewStandardConfigDir()));

		initializedFromConfigs = true;
	}
	public boolean isConfigRead() {
		return configRead;
	}

	public boolean isInitializedFromConfigs() {
		return initializedFromConfigs;
	}
}
