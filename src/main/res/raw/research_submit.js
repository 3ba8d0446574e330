/* Startseite (Google, Bing): Suchfeld q fuellen und sein Formular absenden.
   {ok:true} | {blocked:"consent"|"captcha"} | {field:false}: die Trefferseite laedt dann das Plugin. */
(function (query) {
  var d = document;
  if (/^consent\./.test(location.hostname) || d.querySelector('form[action*="consent."]')) {
    return JSON.stringify({ blocked: 'consent' });
  }
  if (d.querySelector('#captcha-form, .g-recaptcha, #b_captcha, iframe[src*="captcha"]')) {
    return JSON.stringify({ blocked: 'captcha' });
  }
  var f = d.querySelector('textarea[name=q], input[name=q]');
  if (!f || !f.form) return JSON.stringify({ field: false });
  f.focus();
  f.value = query;
  f.dispatchEvent(new Event('input', { bubbles: true }));
  if (f.form.requestSubmit) f.form.requestSubmit(); else f.form.submit();
  return JSON.stringify({ ok: true });
})
