/*
 * Keeps synthesizer presets as JSON objects and moves them between the sound engine, preset files
 * on external storage and a remote preset service reached through WebInterface. Saving captures
 * every Param value into a JSON object, which writePresetFile stores under a name made from the
 * URL-encoded preset name and a hash of its params. fetchLocalPresets reads those files back and
 * tags each object with its file name, which deletePreset and updatePresetInfo use to find the
 * file again. A successful load records the preset id in currentPresetId, and later captures pass
 * it on as the parent id. Writes and uploads are refused while AppController reports a demo lock.
 */
package com.zenravan.heat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.zenravan.base.AppHashes;
import com.zenravan.heat.full.R;
import com.zenravan.heatengine.IheatEngine;
import com.zenravan.webapi.WebInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so all callers share one preset directory and one currentPresetId.
 */
public class PresetManager
{
  // -----------------------------------------------------------------------------
  public static Boolean loadInitPreset()
  {
    // Loads the built-in init patch through the engine owned by AppController. Its params are JSON
    // numbers such as 0.10000000149011612, which is the float 0.1f widened to double, the same
    // form paramsToJson writes.
    final Boolean result = loadPresetIntoEngine
      (
      "{\"name\":\"Init\",\"desc\":\"\",\"presetID\":\"30\",\"user\":\"Kim\",\"rating\":\"0.0000\",\"ownVote\":\"0\",\"favpreset\":\"0\",\"paramsVersion\":\"2\",\"params\":{\"Param_ArpVel12\":1,\"Param_MMStr1\":0.24305570125579834,\"Param_ArpVel11\":1,\"Param_MMStr2\":0.17708337306976318,\"Param_ArpVel14\":1,\"Param_ArpVel13\":1,\"Param_MMStr0\":1,\"Param_MMStr5\":0,\"Param_Lfo0Synced\":0,\"Param_ArpVel15\":1,\"Param_ArpSpeed\":8,\"Param_MMStr6\":0,\"Param_MMStr3\":0.17708325386047363,\"Param_MMStr4\":0.17708337306976318,\"Param_PhaserMinFreq\":800,\"Param_MMStr7\":0,\"Param_ChorusDepth\":8,\"Param_ArpNote11\":0,\"Param_ArpNote10\":0,\"Param_Osc0Vol\":0.5066239237785339,\"Param_RingMod23\":0,\"Param_Osc2Phase\":360,\"Param_Lfo0Type\":3,\"Param_Lfo2SpeedMul\":0,\"Param_ArpVel10\":1,\"Param_Flt0Res\":0,\"Param_Flt0Keytrack\":0,\"Param_Osc0Semi\":0,\"Param_Flt0Drive\":0,\"Param_NoisePan\":-1,\"Param_Lfo0Phase\":360,\"Param_Osc2Fine\":-0.0910000205039978,\"Param_Osc0FltBal\":-1,\"Param_Lfo0Strength\":0.0017731189727783203,\"Param_ArpNote14\":0,\"Param_ArpNote15\":0,\"Param_ArpNote12\":0,\"Param_Flt1Cut\":1,\"Param_ArpNote13\":0,\"Param_UnisonoVoices\":1,\"Param_NoiseVol\":0,\"Param_AccelZ\":0,\"Param_AccelY\":0,\"Param_AccelX\":0,\"Param_Lfo2PW\":0.5,\"Param_ArpNote6\":0,\"Param_ArpNote5\":0,\"Param_ArpVel9\":1,\"Param_ArpNote4\":0,\"Param_ArpVel8\":1,\"Param_ArpNote3\":0,\"Param_ArpNote2\":0,\"Param_ArpNote1\":0,\"Param_Flt1EnvAmt\":0,\"Param_ArpNote0\":0,\"Param_Osc1Fine\":0.059999942779541016,\"Param_ArpVel3\":1,\"Param_Osc2Type\":0,\"Param_ArpVel2\":1,\"Param_DlyFeedbackL\":0.5,\"Param_Env3A\":0.004999999888241291,\"Param_ArpVel1\":1,\"Param_ArpVel0\":1,\"Param_ArpVel7\":1,\"Param_Env3D\":1,\"Param_PhaserSpeed\":0.5,\"Param_ArpVel6\":1,\"Param_ArpNote9\":0,\"Param_Osc1Semi\":0,\"Param_ArpVel5\":1,\"Param_ArpNote8\":0,\"Param_Lfo1PW\":0.5,\"Param_ArpVel4\":1,\"Param_ArpNote7\":0,\"Param_DlyFeedbackR\":0.5,\"Param_Flt1Type\":0,\"Param_UnisonoDetune\":0.10000000149011612,\"Param_Env3S\":0.800000011920929,\"Param_Lfo1SpeedMul\":0,\"Param_Env3R\":1,\"Param_Flt0Type\":0,\"Param_PhaserFeedback\":0.5,\"Param_Osc2Vol\":0.5055072903633118,\"Param_UnisonoPanSpread\":0.10000000149011612,\"Param_Env2A\":0.004999999888241291,\"Param_Osc2Blend\":-1,\"Param_Flt1Pan\":0,\"Param_Env2D\":1,\"Param_Lfo2Speed\":0.10000000149011612,\"Param_Env2R\":1,\"Param_Lfo2Strength\":1,\"Param_ChorusSpeed\":0.25,\"Param_Env2S\":0.800000011920929,\"Param_PhaserMaxFreq\":2000.0001220703125,\"Param_FltRouting\":0,\"Param_Env1D\":1,\"Param_MasterVol\":0.5,\"Param_Env1A\":0.004999999888241291,\"Param_Lfo1Type\":0,\"Param_RotX\":0,\"Param_Osc1Type\":0,\"Param_MMSrc1\":2,\"Param_Osc1FltBal\":-1,\"Param_MMSrc0\":1,\"Param_DlyMix\":0.2778184115886688,\"Param_Osc1Phase\":360,\"Param_RotZ\":0,\"Param_RotY\":0,\"Param_Env1R\":1,\"Param_Lfo2Synced\":1,\"Param_Env1S\":0.800000011920929,\"Param_DlyDelayL\":1,\"Param_Osc1PW\":0.5,\"Param_Lfo1Synced\":1,\"Param_DlyDelayR\":0.5,\"Param_Flt1Keytrack\":0,\"Param_Osc0PW\":0.5,\"Param_Osc2PW\":0.5,\"Param_Osc0Phase\":360,\"Param_Lfo1Phase\":360,\"Param_Env0D\":1,\"Param_Flt0EnvAmt\":0,\"Param_Env0A\":0.004999999888241291,\"Param_Osc0Fine\":0,\"Param_Lfo2Type\":0,\"Param_Flt1Drive\":0,\"Param_Osc1Vol\":0.5143978595733643,\"Param_PhaserMix\":0,\"Param_ArpLen8\":0.5,\"Param_ArpLen9\":0.5,\"Param_ArpLen3\":0.5,\"Param_Env0S\":0.800000011920929,\"Param_ArpLen2\":0.5,\"Param_DlySpeed\":5,\"Param_ArpLen1\":0.5,\"Param_MMSrc6\":3,\"Param_ArpLen0\":0.5,\"Param_MMSrc7\":3,\"Param_Env0R\":0.33814647793769836,\"Param_ArpLen7\":0.5,\"Param_MMSrc4\":5,\"Param_Lfo0PW\":0.5,\"Param_ArpLen6\":0.5,\"Param_MMSrc5\":3,\"Param_ArpLen5\":0.5,\"Param_MMSrc2\":5,\"Param_ArpLen4\":0.5,\"Param_MMSrc3\":5,\"Param_Flt0Cut\":1,\"Param_Osc0Blend\":-1,\"Param_Lfo0Speed\":0.30818507075309753,\"Param_Osc1Blend\":-1,\"Param_Lfo0SpeedMul\":0,\"Param_ArpLen15\":0.5,\"Param_ArpLen12\":0.5,\"Param_Osc2Mod1\":0,\"Param_ArpLen11\":0.5,\"Param_Lfo1Speed\":0.10000000149011612,\"Param_ArpLen14\":0.5,\"Param_Flt0Pan\":0,\"Param_ArpLen13\":0.5,\"Param_MMDst4\":3,\"Param_ChorusMix\":0,\"Param_Lfo1Strength\":1,\"Param_MMDst3\":2,\"Param_ArpLen10\":0.5,\"Param_MMDst6\":2,\"Param_MMDst5\":1,\"Param_MMDst7\":3,\"Param_Flt1Res\":0,\"Param_Osc0Type\":0,\"Param_MMDst1\":34,\"Param_MMDst2\":1,\"Param_MMDst0\":4,\"Param_RingMod12\":0,\"Param_Osc2FltBal\":-1,\"Param_DlyLengthR\":1,\"Param_Osc2Semi\":0,\"Param_ChorusSpread\":0.4000000059604645,\"Param_ArpMode\":0,\"Param_DlyLengthL\":1,\"Param_PhaserSpread\":0.5,\"Param_Lfo2Phase\":360}}");
    if (result)
    {
      // Resets the id after success, so a preset captured from the init patch gets no parent,
      // because buildPresetObject omits "parent" when it is 0. This overrides whatever id
      // applyPreset just recorded.
      currentPresetId = 0;
    }
    // A failed load leaves currentPresetId at the value from the previous successful load.
    return result;
  }

  // -----------------------------
  private static Boolean ensurePresetDirectory()
  {
    // mkdirs reports false when the directory already exists, so the isDirectory check lets an
    // existing directory count as success. False means the path could not be created or is not a
    // directory.
    File presetDirectory = new File(PresetManager.getPresetDirectory());
    return presetDirectory.mkdirs() || presetDirectory.isDirectory();
  }

  // remote -----------------------------
  static Boolean renamePresetRemote(int presetId, String newName, String newDesc, WebInterface.Callback rpcCallback)
  {
    // While the demo lock is on, the method returns false without posting anything and without
    // calling rpcCallback.
    Boolean result = false;

    if (!AppController.getInstance().isDemoLocked())
    {
      JSONObject jo = new JSONObject();
      try
      {
        // accumulate on a fresh object adds each key once, so here it acts like put. A JSON
        // failure aborts before any request is made.
        jo.accumulate("id", presetId);
        jo.accumulate("name", newName);
        jo.accumulate("desc", newDesc);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
        return false;
      }
      // The return value is what postJson reports, and the server's reply arrives later through
      // rpcCallback.
      result = WebInterface.getInstance().postJson(jo, "preset_rename.php", rpcCallback);
    }

    return result;
  }

  // -----------------------------
  public static Boolean fetchLocalPresets(WebInterface.Callback rpcCallback)
  {
    // migrate legacy presets, if they exist
    migrateLegacyPresets();

    JSONArray jsonArray = new JSONArray();
    // listFiles returns null for a directory that is missing or unreadable, and the null check
    // below tolerates that.
    ensurePresetDirectory();
    File presetDirectory = new File(PresetManager.getPresetDirectory());
    File[] files = presetDirectory.listFiles();
    if (files != null && files.length > 0)
    {
      for (File file : files)
      {
        // Skips subdirectories, unreadable entries and any file not ending in ".heatPreset", so
        // other files in the folder never reach the JSON parser.
        if (file.isDirectory() || !file.isFile() || !file.canRead() || !file.getName().endsWith(PRESET_EXTENSION))
        {
          continue;
        }

        try
        {
          // A read failure or bad JSON in one file only drops that file, and the loop goes on with
          // the rest.
          String presetData = readPresetFile(file);

          try
          {
            JSONObject preset = new JSONObject(presetData);
            // Tags each preset with its real file name under "filename", so deletePreset can find
            // the file even if the name or params change afterwards.
            preset.put(PRESET_FILENAME_HACK, file.getName());
            jsonArray.put(preset);
          }
          catch (JSONException e)
          {
            e.printStackTrace();
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    // The callback always gets the array text, "[]" when nothing was found, while the return value
    // tells whether at least one preset was read.
    notifyResult(rpcCallback, jsonArray.toString());

    return jsonArray.length() > 0;
  }

  // -----------------------------
  public static Boolean deletePreset(WebInterface.Callback rpcCallback, PresetInfo preset)
  {
    // Prefers the file name recorded when the preset was read or written. Only when that key is
    // absent or unreadable is the name rebuilt from the current name and params, and the rebuilt
    // name matches the file only if neither has changed since saving.
    String filename = "";
    if (preset.json.has(PRESET_FILENAME_HACK))
    {
      try
      {
        filename = preset.json.getString(PRESET_FILENAME_HACK);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
        filename = buildFileName(preset.json);
      }
    }
    else
    {
      filename = buildFileName(preset.json);
    }

    File file = new File(PresetManager.getPresetDirectory(), filename);
    // File.delete returns false when the file does not exist, so deleting the same preset twice
    // reports failure the second time.
    Boolean result = file.delete();
    if (result)
    {
      // After a successful delete the object no longer points at the removed file.
      // updatePresetInfo relies on this before writing the renamed copy.
      preset.json.remove(PRESET_FILENAME_HACK);
    }

    // notifyResult skips a null callback, which updatePresetInfo uses to delete without reporting.
    notifyResult(rpcCallback, result ? "Preset deleted!" : "Failed to delete preset!");
    return result;
  }

  // -----------------------------
  public static Boolean loadPreset(PresetInfo preset)
  {
    // Uses the engine owned by AppController, while loadPresetFromJson takes the engine as an
    // argument.
    return applyPreset(preset, AppController.getInstance().getEngine());
  }

  /**
   * Hands the preset's params version and raw params string to engine.loadPatch, where 0 means
   * failure and any other value success. Only success updates currentPresetId, so a failed load
   * keeps the previous id. A preset whose paramsString is null is refused without calling the
   * engine.
   */
  private static Boolean applyPreset(PresetInfo preset, IheatEngine engine)
  {
    Boolean success = false;

    if (preset.paramsString == null)
    {
      Log.e(TAG, "Unable to load preset without parameters");
    }
    else
    {
      Log.d(TAG, "Loading preset '" + preset.name + "'");
      int loadResult = engine.loadPatch(preset.paramsVersion, preset.paramsString);

      if (loadResult == 0)
      {
        // load failed
        Log.e(TAG, "Unable to load preset, engine returned non-success");
      }
      else
      {
        currentPresetId = preset.presetId;
        success = true;
      }
    }

    return success;
  }

  // -----------------------------
  static Boolean updatePresetInfo(PresetInfo preset, String newName, String newDesc, WebInterface.Callback rpcCallback)
  {
    // Renames a stored preset by deleting its file, changing name and desc in place and writing it
    // again. The new name gives it a new file name.
    Boolean success = false;

    if (!AppController.getInstance().isDemoLocked())
    {
      try
      {
        // The delete comes first so the old file is gone before the renamed copy is written. If
        // the delete fails, nothing changes, false is returned and rpcCallback is not called.
        if (deletePreset(null, preset))
        {
          // continue only if the delete succeeded
          JSONObject oldJson = new JSONObject(preset.json.toString());
          // oldJson is a copy made through the string form before preset.json is edited, so it
          // still holds the old name and desc for the restore below.
          JSONObject newJson = preset.json;
          newJson.remove("name");
          newJson.remove("desc");
          newJson.put("name", newName);
          newJson.put("desc", newDesc);

          // On success writePresetFile stores the new file name into preset.json, the same object
          // the caller holds.
          success = writePresetFile(newJson);
          if (!success)
          {
            // Writing the old copy recreates the original file, since that file name depends only
            // on name and params. The restore's own result is ignored, and false is still
            // returned.
            writePresetFile(oldJson); // keep the preset as it was
          }
          // An empty string signals success, matching showSaveResult, which treats empty text as a
          // successful save.
          notifyResult(rpcCallback, success ? "" : "Failed to save preset!");
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }

    return success;
  }

  // -----------------------------
  public static Boolean loadStartupPreset(IheatEngine engine)
  {
    // The params here are JSON strings such as "0.5" rather than numbers, and the engine comes
    // from the caller.
    String jsonString = "{\"name\":\"Startup\",\"desc\":\"\",\"presetID\":\"751\",\"user\":\"Kim\",\"rating\":\"0.0000\",\"ownVote\":\"0\",\"favpreset\":\"0\",\"paramsVersion\":\"2\",\"params\":{\"Param_MasterVol\":\"0.5\",\"Param_Env0A\":\"0.0010000000474975\",\"Param_Env0D\":\"1\",\"Param_Env0S\":\"1\",\"Param_Env0R\":\"0.2320169210434\",\"Param_Env1A\":\"2.5297100543976\",\"Param_Env1D\":\"1\",\"Param_Env1S\":\"0.80000001192093\",\"Param_Env1R\":\"1\",\"Param_Env2A\":\"0.0049999998882413\",\"Param_Env2D\":\"1\",\"Param_Env2S\":\"0.80000001192093\",\"Param_Env2R\":\"1\",\"Param_Env3A\":\"0.0049999998882413\",\"Param_Env3D\":\"1\",\"Param_Env3S\":\"0.80000001192093\",\"Param_Env3R\":\"1\",\"Param_Osc0Semi\":\"0\",\"Param_Osc0Fine\":\"0\",\"Param_Osc0Vol\":\"1\",\"Param_Osc0Type\":\"0\",\"Param_Osc0Blend\":\"-1\",\"Param_Osc0PW\":\"0.31778800487518\",\"Param_Osc0FltBal\":\"-0.80434197187424\",\"Param_Osc0Phase\":\"360\",\"Param_Osc1Semi\":\"0\",\"Param_Osc1Fine\":\"0.14304184913635\",\"Param_Osc1Vol\":\"1\",\"Param_Osc1Type\":\"0\",\"Param_Osc1Blend\":\"-1\",\"Param_Osc1PW\":\"0.5\",\"Param_Osc1FltBal\":\"-0.70080649852753\",\"Param_Osc1Phase\":\"360\",\"Param_Osc2Semi\":\"0\",\"Param_Osc2Fine\":\"-0.14050060510635\",\"Param_Osc2Vol\":\"1\",\"Param_Osc2Type\":\"0\",\"Param_Osc2Blend\":\"-1\",\"Param_Osc2PW\":\"0.5\",\"Param_Osc2Phase\":\"360\",\"Param_Osc2FltBal\":\"-0.66290318965912\",\"Param_RingMod12\":\"0\",\"Param_RingMod23\":\"0\",\"Param_Osc2Mod1\":\"0\",\"Param_NoiseVol\":\"0.052688300609589\",\"Param_NoisePan\":\"1\",\"Param_Flt0Cut\":\"0.51485699415207\",\"Param_Flt0Res\":\"0\",\"Param_Flt0EnvAmt\":\"0\",\"Param_Flt0Keytrack\":\"0\",\"Param_Flt0Pan\":\"0\",\"Param_Flt0Type\":\"0\",\"Param_Flt0Drive\":\"0\",\"Param_Flt1Cut\":\"0.59282368421555\",\"Param_Flt1Res\":\"0.78667199611664\",\"Param_Flt1EnvAmt\":\"0.28817999362946\",\"Param_Flt1Keytrack\":\"0.34987902641296\",\"Param_Flt1Pan\":\"0\",\"Param_Flt1Type\":\"2\",\"Param_Flt1Drive\":\"0\",\"Param_FltRouting\":\"0\",\"Param_UnisonoDetune\":\"0.10000000149012\",\"Param_UnisonoPanSpread\":\"0.10000000149012\",\"Param_UnisonoVoices\":\"1\",\"Param_DlySpeed\":\"6\",\"Param_DlyMix\":\"0.51962053775787\",\"Param_DlyFeedbackL\":\"0.5\",\"Param_DlyFeedbackR\":\"0.5\",\"Param_DlyLengthL\":\"1\",\"Param_DlyLengthR\":\"1\",\"Param_DlyDelayL\":\"1.3206522464752\",\"Param_DlyDelayR\":\"0.70652174949646\",\"Param_MMSrc0\":\"5\",\"Param_MMSrc1\":\"5\",\"Param_MMSrc2\":\"0\",\"Param_MMSrc3\":\"0\",\"Param_MMSrc4\":\"0\",\"Param_MMSrc5\":\"0\",\"Param_MMSrc6\":\"0\",\"Param_MMSrc7\":\"0\",\"Param_MMDst0\":\"6\",\"Param_MMDst1\":\"20\",\"Param_MMDst2\":\"0\",\"Param_MMDst3\":\"0\",\"Param_MMDst4\":\"0\",\"Param_MMDst5\":\"0\",\"Param_MMDst6\":\"0\",\"Param_MMDst7\":\"0\",\"Param_MMStr0\":\"0.18475604057312\",\"Param_MMStr1\":\"0.1799852848053\",\"Param_MMStr2\":\"0\",\"Param_MMStr3\":\"0\",\"Param_MMStr4\":\"0\",\"Param_MMStr5\":\"0\",\"Param_MMStr6\":\"0\",\"Param_MMStr7\":\"0\",\"Param_ArpSpeed\":\"9\",\"Param_ArpEnabled\":\"0\",\"Param_ArpMode\":\"0\",\"Param_ArpNote0\":\"0\",\"Param_ArpNote1\":\"0\",\"Param_ArpNote2\":\"0\",\"Param_ArpNote3\":\"0\",\"Param_ArpNote4\":\"12\",\"Param_ArpNote5\":\"0\",\"Param_ArpNote6\":\"0\",\"Param_ArpNote7\":\"7\",\"Param_ArpNote8\":\"0\",\"Param_ArpNote9\":\"0\",\"Param_ArpNote10\":\"0\",\"Param_ArpNote11\":\"0\",\"Param_ArpNote12\":\"12\",\"Param_ArpNote13\":\"0\",\"Param_ArpNote14\":\"0\",\"Param_ArpNote15\":\"10\",\"Param_ArpVel0\":\"1\",\"Param_ArpVel1\":\"1\",\"Param_ArpVel2\":\"1\",\"Param_ArpVel3\":\"1\",\"Param_ArpVel4\":\"1\",\"Param_ArpVel5\":\"1\",\"Param_ArpVel6\":\"1\",\"Param_ArpVel7\":\"1\",\"Param_ArpVel8\":\"1\",\"Param_ArpVel9\":\"1\",\"Param_ArpVel10\":\"1\",\"Param_ArpVel11\":\"1\",\"Param_ArpVel12\":\"1\",\"Param_ArpVel13\":\"1\",\"Param_ArpVel14\":\"1\",\"Param_ArpVel15\":\"1\",\"Param_ArpLen0\":\"0.5\",\"Param_ArpLen1\":\"0.5\",\"Param_ArpLen2\":\"0.5\",\"Param_ArpLen3\":\"0.5\",\"Param_ArpLen4\":\"0.5\",\"Param_ArpLen5\":\"0.5\",\"Param_ArpLen6\":\"0.5\",\"Param_ArpLen7\":\"0.5\",\"Param_ArpLen8\":\"0.5\",\"Param_ArpLen9\":\"0.5\",\"Param_ArpLen10\":\"0.5\",\"Param_ArpLen11\":\"0.5\",\"Param_ArpLen12\":\"0.5\",\"Param_ArpLen13\":\"0.5\",\"Param_ArpLen14\":\"0.5\",\"Param_ArpLen15\":\"0.5\",\"Param_Lfo0Phase\":\"360\",\"Param_Lfo1Phase\":\"360\",\"Param_Lfo2Phase\":\"360\",\"Param_Lfo0SpeedMul\":\"6.0000014305115\",\"Param_Lfo1SpeedMul\":\"0\",\"Param_Lfo2SpeedMul\":\"0\",\"Param_Lfo0Type\":\"4\",\"Param_Lfo1Type\":\"0\",\"Param_Lfo2Type\":\"0\",\"Param_Lfo0PW\":\"0.091582596302032\",\"Param_Lfo1PW\":\"0.5\",\"Param_Lfo2PW\":\"0.5\",\"Param_Lfo0Synced\":\"0\",\"Param_Lfo1Synced\":\"1\",\"Param_Lfo2Synced\":\"1\",\"Param_Lfo0Speed\":\"0.24966639280319\",\"Param_Lfo1Speed\":\"0.10000000149012\",\"Param_Lfo2Speed\":\"0.10000000149012\",\"Param_Lfo0Strength\":\"1\",\"Param_Lfo1Strength\":\"1\",\"Param_Lfo2Strength\":\"1\",\"Param_ChorusMix\":\"0.41554054617882\",\"Param_ChorusDepth\":\"8\",\"Param_ChorusSpeed\":\"0.25\",\"Param_ChorusSpread\":\"0.40000000596046\",\"Param_PhaserMix\":\"0\",\"Param_PhaserSpeed\":\"0.5\",\"Param_PhaserFeedback\":\"0.5\",\"Param_PhaserMinFreq\":\"800\",\"Param_PhaserMaxFreq\":\"2000.0001220703\",\"Param_PhaserSpread\":\"0.5\",\"Param_RotX\":\"0\",\"Param_RotY\":\"0\",\"Param_RotZ\":\"0\",\"Param_AccelX\":\"0\",\"Param_AccelY\":\"0\",\"Param_AccelZ\":\"0\"}}";

    // Unlike loadInitPreset, this keeps the id applyPreset records, so later captures use it as
    // their parent.
    return loadPresetFromJson(jsonString, engine);
  }

  // -----------------------------
  public static Boolean showSaveResult(String result)
  {
    // Empty text means success, as sent by updatePresetInfo and overwritePreset through
    // notifyResult. Any other text is the error message itself.
    Boolean success = result.isEmpty();
    Context context = AppController.getInstance().getContext();
    // Success shows the localized save message as a short toast, and failure shows the given text
    // as a long toast.
    Toast.makeText(context, success ? context.getResources().getString(R.string.presetsavesuccessfull) : result, success ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    return success;
  }

  // -----------------------------
  private static final String TAG = "HeatPresetManager";

  // -----------------------------
  private static final String PRESET_DIR = "/HeatSynthesizer/Presets/";
  /**
   * fetchLocalPresets ignores files without this suffix, and the pattern in overwritePreset
   * expects it right after the 64-character hash.
   */
  private static final String PRESET_EXTENSION = ".heatPreset";

  // -----------------------------
  // used internally to store the filename in the JSONObject
  private static final String PRESET_FILENAME_HACK = "filename";

  // -----------------------------
  private static int currentPresetId = 0;

  // -----------------------------
  public static Boolean loadPresetFromJson(String jsonString, IheatEngine engine)
  {
    Boolean success = false;
    JSONObject result;
    try
    {
      // A parse error is logged and yields false before the engine is touched.
      result = new JSONObject(jsonString);
      PresetInfo presetInfo = new PresetInfo(result);
      success = applyPreset(presetInfo, engine);
    }
    catch (JSONException e)
    {
      Log.e(TAG, "Unable to load preset, JSON error");
      e.printStackTrace();
    }

    return success;
  }

  // -----------------------------
  static Boolean submitPreset(String name, String desc, WebInterface.Callback rpcCallback)
  {
    // Uploads a snapshot of the current engine parameters whose parent is the last loaded preset
    // id. While demo locked it returns false without capturing anything.
    return AppController.getInstance().isDemoLocked() ? false : addPresetRemote(captureCurrentPreset(name, desc, getCurrentPresetId()), rpcCallback);
  }

  // -----------------------------
  public static Boolean saveLocalPreset(JSONObject json)
  {
    Boolean result = false;
    if (!AppController.getInstance().isDemoLocked())
    {
      try
      {
        // Locally saved presets get an empty "user" field when none is present, so the stored file
        // always carries that key.
        if (!json.has("user"))
        {
          json.put("user", "");
        }
        // On success json also gains the "filename" key from writePresetFile.
        result = writePresetFile(json);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    return result;
  }

  // -----------------------------
  public static Boolean addPresetRemote(JSONObject preset, WebInterface.Callback rpcCallback)
  {
    // The object is sent as it is, including any "filename" key, while uploadPresetJson strips
    // that key first.
    return AppController.getInstance().isDemoLocked() ? false : WebInterface.getInstance().postJson(preset, "preset_add.php", rpcCallback);
  }

  // -----------------------------
  public static Boolean uploadPresetJson(JSONObject preset, WebInterface.Callback rpcCallback)
  {
    try
    {
      // Copying through toString leaves the caller's object intact, while the "filename" tag is
      // dropped from what is sent.
      JSONObject upload = new JSONObject(preset.toString());
      upload.remove(PRESET_FILENAME_HACK);
      return addPresetRemote(upload, rpcCallback);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      return false;
    }
  }

  // -----------------------------
  private static String readPresetFile(File file) throws IOException
  {
    String ret = "";

    // The stream is opened here and closed after readStream returns.
    InputStream inputStream = new FileInputStream(file);
    ret = readStream(inputStream);
    inputStream.close();

    return ret;
  }

  private static String readStream(InputStream stream) throws IOException
  {
    // InputStreamReader without a charset uses the platform default.
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
    String receiveString = "";
    StringBuilder stringBuilder = new StringBuilder();

    // readLine strips each line ending and the loop appends "\n", so "a\r\nb" becomes "a\nb\n".
    // The trailing newline does not affect JSON parsing.
    while ((receiveString = bufferedReader.readLine()) != null)
    {
      stringBuilder.append(receiveString + "\n");
    }

    return stringBuilder.toString();
  }

  /**
   * Wraps the text as a RequestParams response, so local operations report through the same
   * callback type as web requests. A null callback is skipped.
   */
  private static void notifyResult(WebInterface.Callback rpcCallback, String result)
  {
    if (rpcCallback != null)
    {
      WebInterface.RequestParams params = new WebInterface.RequestParams();
      params.response = result;
      rpcCallback.onResult(params);
    }
  }

  // -----------------------------
  public static JSONObject captureCurrentPreset(String name, String desc, int parent)
  {
    // Reads every Param by index into an array sized by Param.count(). paramsToJson later pairs
    // index i with Param.get(i)'s key, so both rely on the same ordering.
    float[] params = new float[Param.count()];
    for (int i = 0; i < params.length; i++)
    {
      params[i] = Param.get(i).getValue();
    }
    // The engine's parameter version is stored beside the values and later handed back to
    // loadPatch as paramsVersion.
    return buildPresetObject(params, AppController.getInstance().getEngine().getParameterVersion(), name, desc, parent);
  }

  // -----------------------------
  private static JSONObject paramsToJson(float[] params)
  {
    JSONObject jo = new JSONObject();
    for (int i = 0; i < Param.count(); i++)
    {
      String key = Param.get(i).getKey();

      try
      {
        // Each float is widened to double, so 0.1f is written as 0.10000000149011612. If two
        // Params shared a key, accumulate would turn that key into an array.
        jo.accumulate(key, (double) params[i]);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
        Log.e(TAG, "paramsToJSONObject: " + e.toString());
        // Any failure discards the whole object, and buildPresetObject then returns null.
        return null;
      }
    }
    return jo;
  }

  /**
   * Assembles name, desc, paramsVersion and the params object, and returns null if the params
   * could not be converted or any field fails to be added.
   */
  public static JSONObject buildPresetObject(float[] params, int paramsVersion, String name, String desc, int parent)
  {
    JSONObject result = null;
    JSONObject paramsJSON = paramsToJson(params);

    if (paramsJSON != null)
    {
      result = new JSONObject();
      try
      {
        result.accumulate("name", name);
        result.accumulate("desc", desc);
        result.accumulate("paramsVersion", paramsVersion);
        result.accumulate("params", paramsJSON);
        // A parent of 0 means none, so the key is left out, for example for a capture taken right
        // after loadInitPreset.
        if (parent != 0)
        {
          result.accumulate("parent", parent);
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
        result = null;
      }
    }

    return result;
  }

  // -----------------------------
  public static void fetchPresetById(WebInterface.Callback rpcCallback, int id)
  {
    List<Pair<String, String>> extraParams = new ArrayList<>(1);
    // The id is sent as a decimal string, so 42 becomes "42".
    extraParams.add(new Pair<>("id", id + ""));
    WebInterface.getInstance().post(extraParams, "preset_get.php", rpcCallback);
  }

  /**
   * The list requests share presets_get.php and differ in the "type" value. own, best, favs, all
   * and latest go through fetchPresetsByType, while user and search post directly with an extra
   * field.
   */
  public static void fetchOwnPresets(WebInterface.Callback rpcCallback, Boolean isDemo)
  {
    fetchPresetsByType(rpcCallback, "own", isDemo);
  }

  public static void fetchUserPresets(WebInterface.Callback rpcCallback, String username)
  {
    List<Pair<String, String>> extraParams = new ArrayList<>(1);
    extraParams.add(new Pair<>("type", "user"));
    extraParams.add(new Pair<>("name", username));
    WebInterface.getInstance().post(extraParams, "presets_get.php", rpcCallback);
  }

  /**
   * Only these typed list requests go through postRequest with the isDemo flag, while the other
   * remote calls use post without it.
   */
  private static void fetchPresetsByType(WebInterface.Callback rpcCallback, String type, Boolean isDemo)
  {
    List<Pair<String, String>> extraParams = new ArrayList<>(1);
    extraParams.add(new Pair<>("type", type));
    WebInterface.getInstance().postRequest(extraParams, "presets_get.php", isDemo, rpcCallback);
  }

  // -----------------------------
  public static int getCurrentPresetId()
  {
    // Holds 0 before any successful load and after loadInitPreset.
    return currentPresetId;
  }

  /**
   * Applies JSON preset text to the engine owned by AppController, and is used by loadInitPreset.
   */
  private static Boolean loadPresetIntoEngine(String jsonString)
  {
    IheatEngine engine = AppController.getInstance().getEngine();
    return loadPresetFromJson(jsonString, engine);
  }

  // -----------------------------
  static Boolean overwritePreset(String name, String desc, WebInterface.Callback rpcCallback)
  {
    Boolean result = false;
    if (!AppController.getInstance().isDemoLocked())
    {
      // Captures the current engine state with the last loaded preset id as its parent.
      JSONObject preset = captureCurrentPreset(name, desc, getCurrentPresetId());
      result = saveLocalPreset(preset);
      if (result)
      {
        // the preset saved before under this name with other parameters is replaced: the same file name but the hash
        String saved = preset.optString(PRESET_FILENAME_HACK);
        // The saved name ends with a 64-character hash and ".heatPreset" (11 characters). Cutting
        // 75 characters leaves the encoded name and underscore, so "My+Pad_<hash>.heatPreset"
        // gives "My+Pad_". The pattern then matches that prefix, any 64 lowercase hex digits and
        // the suffix, and Pattern.quote keeps characters like "+" literal.
        String pattern = Pattern.quote(saved.substring(0, saved.length() - 64 - PRESET_EXTENSION.length())) + "[0-9a-f]{64}" + Pattern.quote(PRESET_EXTENSION);
        for (File file : new File(getPresetDirectory()).listFiles())
        {
          // Every other file for the same name, saved with different params, is deleted, so only
          // the new snapshot remains under that name. The file just written is spared.
          if (file.getName().matches(pattern) && !file.getName().equals(saved))
            file.delete();
        }
      }
      // Nothing is reported while demo locked, and the caller then only sees false.
      notifyResult(rpcCallback, result ? "" : "Failed to save preset!");
    }
    return result;
  }

  // -----------------------------
  public static Boolean modifyPresetRemote(JSONObject preset, WebInterface.Callback rpcCallback)
  {
    // Refused with false while demo locked, otherwise the object is posted unchanged.
    return AppController.getInstance().isDemoLocked() ? false : WebInterface.getInstance().postJson(preset, "preset_modify.php", rpcCallback);
  }

  // the file name is the URL-encoded name plus a hash of the params
  private static String buildFileName(JSONObject preset)
  {
    String filename = "";
    try
    {
      // URL-encoding keeps the name usable as a file name, so "My Pad/1" becomes "My+Pad%2F1".
      filename = URLEncoder.encode(preset.getString("name"), "UTF-8");
      if (preset.has("params"))
      {
        // The params hash sends presets with the same name but different values to different
        // files. Without "params" the name has no underscore or hash.
        filename += "_" + AppHashes.sha256(preset.getJSONObject("params").toString());
      }
      filename += PRESET_EXTENSION;
    }
    catch (JSONException | UnsupportedEncodingException e)
    {
      e.printStackTrace();
      // Any error yields an empty string.
      filename = "";
    }
    return filename;
  }

  // -----------------------------
  private static String getPresetDirectory()
  {
    // Appends "/HeatSynthesizer/Presets/" to the external storage root, so every file operation
    // here works in that one folder.
    return Environment.getExternalStorageDirectory() + PRESET_DIR;
  }

  // -----------------------------
  public static void deletePresetRemote(WebInterface.Callback rpcCallback, int presetId)
  {
    // Removes the preset on the server only, and local files are left as they are.
    List<Pair<String, String>> extraParams = new ArrayList<>(1);
    extraParams.add(new Pair<>("id", presetId + ""));
    WebInterface.getInstance().post(extraParams, "preset_delete.php", rpcCallback);
  }

  public static void fetchBestPresets(WebInterface.Callback rpcCallback, Boolean isDemo)
  {
    fetchPresetsByType(rpcCallback, "best", isDemo);
  }

  public static void searchPresets(WebInterface.Callback rpcCallback, String query)
  {
    List<Pair<String, String>> extraParams = new ArrayList<>(1);
    extraParams.add(new Pair<>("type", "search"));
    extraParams.add(new Pair<>("query", query));
    WebInterface.getInstance().post(extraParams, "presets_get.php", rpcCallback);
  }

  // -----------------------------
  private static Boolean migrateLegacyPresets()
  {
    Boolean result = false;
    if (!AppController.getInstance().isDemoLocked())
    {
      // Mode 0 is Context.MODE_PRIVATE, and each stored value is read as one preset's JSON text.
      SharedPreferences prefs = AppController.getInstance().getContext().getSharedPreferences("lyvesynth_presets", 0);

      Map<String, ?> allPresets = prefs.getAll();

      for (String key : allPresets.keySet())
      {
        try
        {
          // The cast expects every entry to hold a String.
          String presetJSON = (String) allPresets.get(key);
          JSONObject preset = new JSONObject(presetJSON);
          // A failed write returns false before the preferences are cleared, so the legacy entries
          // stay and the migration runs again on the next fetchLocalPresets. Presets already
          // written are then rewritten under the same file names.
          if (!writePresetFile(preset))
          {
            // failed to write file
            return false;
          }
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }

      // reset preferences
      prefs.edit().clear().apply();
      // Once cleared, later calls find no entries and return true at once.
      result = true;
    }
    return result;
  }

  /**
   * Writes the JSON text to the file named by buildFileName in the preset directory. It returns
   * false when demo locked or on an I/O error.
   */
  private static Boolean writePresetFile(JSONObject json)
  {
    Boolean result = false;
    if (!AppController.getInstance().isDemoLocked())
    {
      try
      {
        ensurePresetDirectory();
        String filename = buildFileName(json);
        File preset = new File(PresetManager.getPresetDirectory(), filename);
        // FileWriter truncates an existing file, so saving the same name and params again replaces
        // that file in place.
        FileWriter fileWriter = new FileWriter(preset);
        fileWriter.write(json.toString());
        fileWriter.close();

        // bring full circle and reenter filename
        try
        {
          // The file name is added only after the contents were written, so it records where this
          // object now lives for deletePreset and overwritePreset.
          json.put(PRESET_FILENAME_HACK, filename);
        }
        catch (JSONException e)
        {
          e.printStackTrace();
          json.remove(PRESET_FILENAME_HACK);
        }
        result = true;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        result = false;
      }
    }

    return result;
  }

  /**
   * Marks a preset as a favourite on the server by id, and fetchFavPresets lists those favourites.
   */
  public static void addPresetToFavs(WebInterface.Callback rpcCallback, int presetId)
  {
    List<Pair<String, String>> extraParams = new ArrayList<>(1);
    extraParams.add(new Pair<>("id", presetId + ""));
    WebInterface.getInstance().post(extraParams, "preset_addtofavs.php", rpcCallback);
  }

  public static void fetchFavPresets(WebInterface.Callback rpcCallback, Boolean isDemo)
  {
    fetchPresetsByType(rpcCallback, "favs", isDemo);
  }

  /**
   * Removes the server-side favourite mark by id, and local files are not touched.
   */
  public static void removePresetFromFavs(WebInterface.Callback rpcCallback, int presetId)
  {
    List<Pair<String, String>> extraParams = new ArrayList<>(1);
    extraParams.add(new Pair<>("id", presetId + ""));
    WebInterface.getInstance().post(extraParams, "preset_removefromfavs.php", rpcCallback);
  }

  public static void fetchAllPresets(WebInterface.Callback rpcCallback, Boolean isDemo)
  {
    fetchPresetsByType(rpcCallback, "all", isDemo);
  }

  public static void fetchLatestPresets(WebInterface.Callback rpcCallback, Boolean isDemo)
  {
    fetchPresetsByType(rpcCallback, "latest", isDemo);
  }
}
